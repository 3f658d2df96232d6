/*
 * Loads 3D models in the background and draws them with a lit shader. loadModelAsync submits a
 * tagged task to the map's dispatcher. The task loads a ModelBase through the IModelLoader, then
 * queues an event on the map that wraps the model in a ModelRenderer, appends it to models and
 * requests a render. Each frame, draw enables depth testing, sets projection, view and lighting
 * once, then draws every renderer. Removal releases each renderer, and onRemoved also cancels
 * loads still waiting in the dispatcher.
 */
package com.midaza.gl.layer;

import com.midaza.gl.GLMapContext;
import com.midaza.gl.option.ModelRenderOption;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.render.feature.ModelRenderer;
import com.midaza.gl.model.ModelBase;
import com.midaza.gl.shader.LightingShader;
import com.midaza.gl.dispatch.Task;
import com.midaza.gl.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 模型图层，展示3D模型数据
 *
 */
public class ModelLayer extends BaseLayer {

    /**
     * The vertex stage computes ambient, diffuse and specular terms per vertex from a fixed light
     * setup. The fragment stage takes the texture color, or u_Color when u_enableTexture is false,
     * and multiplies it by the sum of the three terms.
     */
    public LightingShader modelProgram;
    /**
     * Filled only by the event queued from ModelLoadTask; read by draw, setRenderOption and the
     * remove methods.
     */
    private ArrayList<ModelRenderer> models;
    private IModelLoader modelLoader;

    public ModelLayer(GLMapContext map, IModelLoader iModelLoader) {
        super(map, "modelLayer");
        models = new ArrayList<>();
        modelLoader = iModelLoader;
        modelProgram = new LightingShader("uniform mat4 viewMatrix;\nuniform mat4 projectionMatrix;\nuniform mat4 modelMatrix;\nuniform vec3 u_lightPos;\nuniform vec3 u_EyePos;\nattribute vec3 a_Position;\nattribute vec3 a_Normal;\nattribute vec2 a_TextureCoordinates;\nvarying vec4 ambient;\nvarying vec4 diffuse;\nvarying vec4 specular;\nvarying vec2 v_TextureCoordinates;\nvoid pointLight(                \n  in vec3 normal,               \n  inout vec4 ambient,           \n  inout vec4 diffuse,           \n  inout vec4 specular,          \n  in vec3 lightLocation,        \n  in vec4 lightAmbient,         \n  in vec4 lightDiffuse,         \n  in vec4 lightSpecular)\n  {\n  ambient=lightAmbient;         \n  vec3 normalTarget=a_Position+normal;  \n  vec3 newNormal=(modelMatrix*vec4(normalTarget,1)).xyz-(modelMatrix*vec4(a_Position,1)).xyz;\n  newNormal=normalize(newNormal);\n  vec3 eye= normalize(u_EyePos-(modelMatrix*vec4(a_Position,1)).xyz);\n  vec3 vp= normalize(lightLocation-(modelMatrix*vec4(a_Position,1)).xyz);\n  eye=normalize(eye);\n  vec3 halfVector=normalize(vp+eye);\n  float shininess=50.0;            \n  float nDotViewPosition=max(0.0,dot(newNormal,eye));\n  diffuse=lightDiffuse*nDotViewPosition;                \n  float nDotViewHalfVector=dot(newNormal,halfVector);   \n  float powerFactor=max(0.0,pow(nDotViewHalfVector,shininess));   \n  specular=lightSpecular*powerFactor;\n}\nvoid main()\n{\n   gl_Position = projectionMatrix*viewMatrix*modelMatrix*vec4(a_Position,1);\n   vec4 ambientTemp, diffuseTemp, specularTemp;\n   pointLight(normalize(a_Normal),ambientTemp,diffuseTemp,specularTemp,u_lightPos,\n                vec4(0.15,0.15,0.15,1.0),\n                vec4(1.0,1.0,1.0,1.0),\n                vec4(0.4,0.4,0.4,1.0)\n             );\n   ambient=ambientTemp;\n   diffuse=diffuseTemp;\n   specular=specularTemp;\n   v_TextureCoordinates = a_TextureCoordinates;\n}",
                "precision mediump float;\n\nuniform sampler2D u_TextureUnit;\nuniform bool u_enableTexture;\nuniform vec3 u_Color;\n\nvarying vec4 ambient;\nvarying vec4 diffuse;\nvarying vec4 specular;\nvarying vec2 v_TextureCoordinates;\n\nvoid main()\n{\n    vec4 finalColor;\n    if(u_enableTexture){\n        finalColor=texture2D(u_TextureUnit, v_TextureCoordinates);\n    }else{\n        finalColor = vec4(u_Color,1.0);\n    }\n    gl_FragColor = finalColor*ambient+finalColor*specular+finalColor*diffuse;\n}");

    }

    /**
     * Releases and removes every renderer whose index equals layerId; does nothing if none match.
     */
    public void removeById(int layerId) {
        Iterator<ModelRenderer> it = models.iterator();
        while (it.hasNext()) {
            ModelRenderer model = it.next();
            if (model.index == layerId) {
                model.release();
                it.remove();
            }
        }
    }

    public void loadModelAsync(final int layerId, final IModelLoader.FileType fileType, final String modelPath, final String modelName, final boolean enableCache, final ModelRenderOption option) {

        // A programId of -1 ends the call with an error log, and nothing is queued.
        if (modelProgram.programId == -1) {
            LogUtils.logError("modelShaderProgram error.");
            return;
        }
        if (modelLoader == null) {
            LogUtils.logError("iModelLoader is null.Could not load modelData!");
            return;
        }
        // The load runs through the map's dispatcher under a fixed tag, which lets
        // onRemoved cancel loads that are still pending.
        map.getDispatcher().submit(new Task<Object>() {
            @Override
            public Object getTag() {
                return "tag_model_task";
            }

            @Override
            public void execute(Object param) {
                // The task is built only when the dispatcher runs it, and it keeps a weak
                // reference to this layer.
                ModelLoadTask task = new ModelLoadTask(layerId, fileType, modelPath, modelName, option, enableCache, ModelLayer.this);
                task.run();
            }
        }, null);
    }


    /**
     * Applies renderOption to every renderer with this index. Returns false when none match, in
     * which case nothing changes.
     */
    public boolean setRenderOption(int layerId, ModelRenderOption renderOption) {
        boolean found = false;
        for (ModelRenderer model : models) {
            if (model.index == layerId) {
                model.updateTransform(renderOption);
                found = true;
            }
        }
        return found;
    }

    @Override
    protected void draw(GLMapContext mapContext) {
        // An empty layer returns before touching GL state, so depth testing and the bound program
        // stay as they were.
        if (models.size() == 0) {
            return;
        }
        // Depth testing is on here, so model faces hide one another by depth.
        mapContext.enableDepthTest();
        modelProgram.useProgram();
        modelProgram.setProjectionAndView(mapContext.getProjectionMatrix(), mapContext.getCamera().getViewMatrix());
        modelProgram.applyLighting(mapContext, mapContext.getCamera().getLighting());

        for (ModelRenderer model : models) {
            model.draw(mapContext);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        setVisible(false);
        for (ModelRenderer model : models) {
            model.release();
        }
        models.clear();
        // The tag is the same string for every load submitted by loadModelAsync.
        map.getDispatcher().cancelMatching("tag_model_task");
    }

    @Override
    public int getLayerType() {
        return 6;
    }

    /**
     * Releases and drops all renderers but leaves the shader and pending loads in place, so a load
     * still running can add a renderer afterwards.
     */
    public void removeAll() {
        for (ModelRenderer model : models) {
            model.release();
        }
        models.clear();
    }

    /**
     * 内部类，模型加载任务逻辑处理
     */
    private static class ModelLoadTask implements Runnable {
        private final int layerId;
        private final IModelLoader.FileType fileType;
        private final String modelPath;
        private final String modelName;
        private final ModelRenderOption option;
        private final boolean enableCache;
        /**
         * Weak, so a pending load does not keep the layer reachable; a cleared reference makes
         * both run and the queued event return without doing anything.
         */
        final WeakReference<ModelLayer> layerRef;

        ModelLoadTask(int layerId, IModelLoader.FileType fileType, String modelPath, String modelName,
                      ModelRenderOption option, boolean enableCache, ModelLayer modelLayer) {
            layerRef = new WeakReference<>(modelLayer);
            this.modelPath = modelPath;
            this.option = option;
            this.fileType = fileType;
            this.modelName = modelName;
            this.layerId = layerId;
            this.enableCache = enableCache;
        }

        @Override
        public void run() {
            try {
                // Read once for the load; the queued event reads the reference again because the
                // layer may be collected in between.
                ModelLayer layer = layerRef.get();
                if (layer == null) {
                    return;
                }
                // Runs on whatever thread the dispatcher uses; a null result ends the task with
                // nothing added.
                final ModelBase model = layer.modelLoader.loadModel(fileType, modelPath, modelName, enableCache);
                if (model == null) {
                    return;
                }
                LogUtils.logError("加载模型数据完成 !!!");
                // The ModelRenderer is built and added inside the event queued on the map, not on
                // the loading thread.
                layer.map.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.logError("准备加载模型renderer !!!");
                        ModelLayer owner = layerRef.get();
                        if (owner == null) {
                            return;
                        }
                        // Appended on each completed load, so loading twice with one layerId gives
                        // two renderers.
                        owner.models.add(new ModelRenderer(layerId, owner, option, model));
                        LogUtils.logError("加载模型renderer 完成!!!");
                        owner.map.requestRender();

                    }
                });
            } catch (Exception e) {
                // Any exception from loading or queueing is printed and swallowed, so a failed
                // load adds no renderer and reports nothing to the caller.
                e.printStackTrace();
            }
        }
    }
}
