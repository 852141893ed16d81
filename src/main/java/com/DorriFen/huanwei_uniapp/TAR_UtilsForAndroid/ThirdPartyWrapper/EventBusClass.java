/*
 * Wraps the default greenrobot EventBus so that one process-wide instance both posts BadgeModel
 * events and receives them, then hands each event to a list of TaskNumberListener callbacks on the
 * main thread. The singleton must be registered with the bus before posts reach any listener.
 * Listeners are kept in two parallel lists, one for the callbacks and one for the Class key each
 * was added under. Both lists are only added to and removed from together, which keeps them
 * index-aligned.
 */
package com.DorriFen.huanwei_uniapp.TAR_UtilsForAndroid.ThirdPartyWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用于管理EventBus注册和发送事件
 */
public class EventBusClass {

    private static EventBusClass instance = null;

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static EventBusClass getInstance() {
        if (instance == null) {
            instance = new EventBusClass();
        }
        return instance;
    }

    private EventBusClass() {
    }

    // 注册事件
    public void register(Object subscriber){
        // The wrapper registers itself, not the argument, so the bus delivers posts to its
        // @Subscribe method below.
        EventBus.getDefault().register(this);
    }

    // 取消注册事件
    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(this);
    }

    // 判断是否已注册
    public boolean isRegistered(Object subscriber) {
        return EventBus.getDefault().isRegistered(this);
    }

    // 发送事件，BadgeModel 为消息类型
    public void post(EventBusClass.BadgeModel object) {
        EventBus.getDefault().post(object);
    }

    // 接收对应事件 BadgeModel 为消息类型，并分发给所有监听
    // ThreadMode.MAIN 该方法会在主线程(UI线程)调用
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void studentEventBus(BadgeModel badgeModel) {
        // Listeners are called in the order they were added, and null entries are skipped.
        for (int i = 0; i < listeners.size(); i++) {
            TaskNumberListener listener = listeners.get(i);
            if (listener != null) {
                listener.taskNumber(badgeModel.getName(), badgeModel.getNumber(),badgeModel.getObject());
            }
        }
    }

    // 事件模型
    public static class BadgeModel {
        private String name;

        public BadgeModel(String name, int number,Object object) {
            this.name = name;
            this.number = number;
            this.object = object;
        }

        private int number;

        private String action;

        private Object object;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public Object getObject() {
            return object;
        }

        public void setObject(Object object) {
            this.object = object;
        }
    }

    private List<TaskNumberListener> listeners = new ArrayList<>();

    TaskNumberListener taskNumberListener = null;

    private List<Class> listenerClass = new ArrayList<>();

    /**
     * Finds the first stored key equal to classz and removes the callback at the same index, then
     * stops. A class that was never added leaves both lists unchanged.
     */
    public void removeTaskNumberListener(Class classz) {
        for (int i = 0; i < listenerClass.size(); i++) {
            Class classz1 = listenerClass.get(i);
            TaskNumberListener listener = listeners.get(i);
            if (classz1.equals(classz)) {
                listeners.remove(listener);
                listenerClass.remove(classz1);
                break;
            }
        }
    }

    /**
     * 添加监听，同一监听类型只添加一次
     */
    public void setTaskNumberListener(Class classz, TaskNumberListener taskNumberListener) {
        boolean flag = false;
        for (int i = 0; i < listeners.size(); i++) {
            // Duplicates are detected by the callback's runtime class, not by classz, so a second
            // listener of the same class is ignored even under a different key.
            if (listeners.get(i).getClass().equals(taskNumberListener.getClass())) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            listeners.add(taskNumberListener);
            listenerClass.add(classz);
        }

    }

    /**
     * 当接收到 Subscriber 注解方法发送的事件时,调用该接口方法
     */
    public interface TaskNumberListener {
        void taskNumber(String name, int number, Object object);
    }
}
