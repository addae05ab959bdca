/*
 * Builds each page as a FrameLayout holding the subclass's content plus a hidden, centred empty
 * label, and swaps the two with showEmpty and showContent. Once the view exists, the subclass hook
 * onViewCreated(View) runs with the content view, then initView, so fields assigned while
 * inflating are ready. Clicks from views that use this fragment as listener reach handleClick by
 * id. Resources are looked up by name in the host package at run time.
 */
package com.melrolor.sdk.api.ui.account;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * SDK 页面 Fragment 的基类：按名称查找资源，提供标题和空页面。
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only when the host activity implements FragmentCallback and cleared on detach, so
     * subclasses check it for null.
     */
    protected FragmentCallback callback;

    private View contentView;
    private TextView emptyView;

    /** 创建页面内容 */
    protected abstract View inflateView();

    /** 页面内容创建后初始化 */
    protected abstract void initView();

    /** 点击事件，参数为被点击控件的 id */
    protected void handleClick(int id) {
    }

    protected void onViewCreated(View rootView) {
    }

    protected void onLoadFailed(int type) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentCallback) {
            callback = (FragmentCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        contentView = inflateView();
        // A view inflated without a parent has no layout params, so FrameLayout gives it
        // match-parent size.
        root.addView(contentView);
        emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("暂无内容");
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated(contentView);
        initView();
    }

    @Override
    public void onClick(View v) {
        handleClick(v.getId());
    }

    protected View inflateLayout(String name) {
        // Inflated with no parent, so layout_ attributes on the layout's root are dropped.
        return LayoutInflater.from(getActivity()).inflate(getResId(name, "layout"), null);
    }

    protected int getId(String name) {
        return getResId(name, "id");
    }

    protected int getStringId(String name) {
        return getResId(name, "string");
    }

    /** 没有该图片时返回 0 */
    protected int getDrawableId(String name) {
        return getResId(name, "drawable");
    }

    private int getResId(String name, String type) {
        // getIdentifier returns 0 for an unknown name; the fragment must be attached, since
        // getActivity is used.
        return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
    }

    protected void setTitle(int resId) {
        getActivity().setTitle(resId);
    }

    /** 标题栏的返回按钮 */
    protected void setBackVisible(boolean visible) {
        ActionBar actionBar = getActivity().getActionBar();
        // Without an action bar this does nothing.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    /** 标题栏的关闭按钮，与返回按钮是同一个 */
    protected void setCloseVisible(boolean visible) {
        setBackVisible(visible);
    }

    /** 实名后回到登录流程：关闭实名页，游戏继续登录后的流程 */
    protected void returnToLogin() {
        getActivity().finish();
    }

    protected void showEmpty() {
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void showContent() {
        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }
}
