/*
 * Holds the JSON payload exchanged over STOMP in both directions: who sent it, its text, and which
 * kind of server broadcast it is.
 */
package com.android.fastconnect.model;

public class ConnectMessage {

    //设备序列号或 ip:port，服务端消息为本机地址
    private String sender;

    //设置（JSON 字符串）或提示信息
    private String content;

    /**
     * Stays null on relayed settings messages; only server-generated messages set a value here.
     */
    private MessageType type;

    public enum MessageType {
        CONNECT_INFO,
        CLIPBOARD
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }
}
