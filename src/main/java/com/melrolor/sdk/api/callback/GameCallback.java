package com.melrolor.sdk.api.callback;

import com.melrolor.sdk.api.bean.Users;

/**
 * SDK 通知游戏的回调
 */
public interface GameCallback {

    /** 登录结果，0 为成功 */
    void loginNotify(int code, Users user);

    /** 支付结果：0 页面内支付，1 微信，2 支付宝，-1 失败或取消 */
    void payNotify(int code, String data);

    /** 退出：0 退出游戏，其他继续游戏 */
    void exitGame(int code);

    /** 切换账号，0 为成功 */
    void switchAccountNotify(int code);

    /** 角色数据上报结果，0 成功，-1 失败 */
    void submitDataNotify(int code, String data);

    /** 创建角色结果，0 成功，-1 失败 */
    void createRoleNotify(int code, String data);
}
