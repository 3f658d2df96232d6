package com.midaza.gl.plugin;

import com.midaza.gl.model.ModelBase;

/**
 * 模型加载器
 */
public interface IModelLoader {

    /**
     * Returns null when the model cannot be read.
     */
    ModelBase loadModel(FileType fileType, String folder, String file, boolean compact);

    /**
     * Where model files are read from: the app's assets or the file system.
     */
    enum FileType {
        Assets, SDCard
    }
}
