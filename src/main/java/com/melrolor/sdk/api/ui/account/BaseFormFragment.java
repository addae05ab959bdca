/*
 * Form pages supply their view through createContentView, which inflateView passes on unchanged.
 */
package com.melrolor.sdk.api.ui.account;

import android.view.View;

/**
 * 表单页面（登录、注册、找回密码）的基类
 */
public abstract class BaseFormFragment extends BaseFragment {

    /** 创建表单内容 */
    protected abstract View createContentView();

    @Override
    protected View inflateView() {
        return createContentView();
    }
}
