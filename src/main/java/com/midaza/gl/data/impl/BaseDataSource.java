package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSource;

/**
 * <p>数据源基类</p>
 */
public abstract class BaseDataSource implements IDataSource {
}
