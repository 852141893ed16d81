/*
 * Groups the dialog callbacks as nested interfaces: an alert acknowledgement, a yes/no confirm,
 * and an input prompt type that declares no methods.
 */
package com.bririvo.ui.iface;

/**
 * 对话框回调
 */
public interface DialogCallBack {

    /**
     * 消息提示框：点确定后回调
     */
    interface AlertMessage {
        void okButtonClicked();
    }

    /**
     * 确认框：确定为 true，取消为 false
     */
    interface Confirm {
        void buttonClick(boolean ok);
    }

    /**
     * 输入框回调
     */
    interface Promot {
    }
}
