package com.android.fastconnect.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.fastconnect.model.ConnectMessage;
import com.android.fastconnect.utils.ConsoleUtil;
import com.android.fastconnect.utils.NetworkInterfaceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

@Controller
public class ConnectController {

    private static final Logger log = LoggerFactory.getLogger(ConnectController.class);

    //写入命令行的参数只允许这些字符，防止命令注入
    private static final Pattern SAFE_ARGUMENT = Pattern.compile("^[A-Za-z0-9._:\\-]*$");

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    /**
     * Relays the received settings message unchanged to every subscriber of /topic/public.
     */
    @MessageMapping("/connect.settings")
    @SendTo("/topic/public")
    public ConnectMessage sendMessage(@Payload ConnectMessage connectMessage) {
        log.info("收到用户设置：" + connectMessage.getSender());
        return connectMessage;
    }

    /**
     * Stores the sender and raw settings in the session, then runs adb and scrcpy through one cmd
     * shell. It blocks until that shell exits and broadcasts recognised output lines. On a failure,
     * such as settings that are not valid JSON, it broadcasts 链接失败 and ends the shell.
     */
    @MessageMapping("/connect.add")
    public void addUser(@Payload ConnectMessage connectMessage,
                        SimpMessageHeaderAccessor headerAccessor) {
        log.info("用户已连接：" + connectMessage.getSender());
        headerAccessor.getSessionAttributes().put("username", connectMessage.getSender());
        //会话属性不能存 null，没有设置时交给下面的解析报错
        if (connectMessage.getContent() != null) {
            headerAccessor.getSessionAttributes().put("settings", connectMessage.getContent());
        }
        log.info("用户设置：" + connectMessage.getContent());
        // The sender is written into shell command lines unquoted, so only values matching
        // SAFE_ARGUMENT go on. A null sender also passes this check.
        if (!isSafeArgument(connectMessage.getSender())) {
            log.warn("设备地址包含非法字符：" + connectMessage.getSender());
            return;
        }
        Process process = null;
        try {
            // The /k flag keeps cmd reading commands from stdin. Merging stderr lets scrcpy and
            // adb errors reach ConsoleUtil as well.
            process = new ProcessBuilder("cmd", "/k").redirectErrorStream(true).start();
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    process.getOutputStream());
            //拼接scrcpy启动命令
            JSONObject settings = JSONObject.parseObject(connectMessage.getContent());
            StringBuffer scrcpy = new StringBuffer("scrcpy -s " + connectMessage.getSender());
            //无边框
            if (settings.containsKey("borderless") && settings.getBoolean("borderless")) {
                scrcpy.append(" --window-borderless");
            }
            //窗口在顶部
            if (settings.containsKey("alwaysOnTop") && settings.getBoolean("alwaysOnTop")) {
                scrcpy.append(" --always-on-top");
            }
            //显示触摸
            if (settings.containsKey("showTouches") && settings.getBoolean("showTouches")) {
                scrcpy.append(" --show-touches");
            }
            //渲染过期帧
            if (settings.containsKey("renderExpiredFrames")
                    && settings.getBoolean("renderExpiredFrames")) {
                scrcpy.append(" --render-expired-frames");
            }
            //全屏
            if (settings.containsKey("fullscreen") && settings.getBoolean("fullscreen")) {
                scrcpy.append(" --fullscreen");
            }
            //禁止控制手机
            if (settings.containsKey("readonly") && settings.getBoolean("readonly")) {
                scrcpy.append(" --no-control");
            }
            //打开窗口关闭设备屏幕电源
            if (settings.containsKey("screenOff") && settings.getBoolean("screenOff") && (
                    settings.containsKey("readonly") && !settings.getBoolean("readonly") || !settings
                            .containsKey("readonly"))) {
                scrcpy.append(" --turn-screen-off");
            }
            //备份录制视频
            if (settings.containsKey("record") && settings.getBoolean("record")) {
                // The file name is a 32-character hex UUID under a record directory relative to
                // the shell's working directory.
                scrcpy.append(
                        " --record record/" + UUID.randomUUID().toString().replace("-", "") + ".mp4");
            }
            //比特率
            if (settings.containsKey("bitRate") && !StringUtils
                    .isEmpty(settings.getString("bitRate"))
                    && isSafeArgument(settings.getString("bitRate"))) {
                scrcpy.append(" --bit-rate " + settings.getString("bitRate"));
            }
            //最大宽高
            if (settings.containsKey("maxSize") && !StringUtils
                    .isEmpty(settings.getString("maxSize")) && !"0"
                            .equals(settings.getString("maxSize"))
                    && isSafeArgument(settings.getString("maxSize"))) {
                scrcpy.append(" --max-size " + settings.getString("maxSize"));
            }
            //最大帧率
            if (settings.containsKey("maxFps") && !StringUtils
                    .isEmpty(settings.getString("maxFps")) && !"0"
                            .equals(settings.getString("maxFps"))
                    && isSafeArgument(settings.getString("maxFps"))) {
                scrcpy.append(" --max-fps " + settings.getString("maxFps"));
            }

            // Disconnecting first makes the following connect start a fresh adb link to the same
            // address.
            outputStreamWriter.write("adb disconnect " + connectMessage.getSender() + "\n");
            outputStreamWriter.write("adb connect " + connectMessage.getSender() + "\n");
            outputStreamWriter.write(scrcpy + "\n");
            // Exiting after scrcpy returns closes the shell's output, which ends the read loop.
            outputStreamWriter.write("exit\n");
            outputStreamWriter.flush();
            //打印输出
            String line;
            // This loop runs for the whole scrcpy session. Only lines that ConsoleUtil maps are
            // broadcast.
            while ((line = bufferedReader.readLine()) != null) {
                String info = ConsoleUtil.handle(line);
                if (info != null) {
                    connectInfo(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            connectInfo("链接失败");
        } finally {
            //出错时 cmd 还在等待输入，结束它
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Null counts as safe, and an empty string also matches the pattern.
     */
    private static boolean isSafeArgument(String value) {
        return value == null || SAFE_ARGUMENT.matcher(value).matches();
    }

    /**
     * 发送连接信息
     *
     * @param text
     */
    public void connectInfo(String text) {
        ConnectMessage connectMessage = new ConnectMessage();
        connectMessage.setContent(text);
        connectMessage.setSender(NetworkInterfaceUtil.getAddress());
        connectMessage.setType(ConnectMessage.MessageType.CONNECT_INFO);
        simpMessagingTemplate.convertAndSend("/topic/public", JSON.toJSON(connectMessage));
    }

    /**
     * 发送剪切板数据
     *
     * @param text
     */
    @SendTo("/topic/public")
    public void clipboard(String text) {
        // Uses the same topic as connectInfo, told apart only by the CLIPBOARD type.
        ConnectMessage connectMessage = new ConnectMessage();
        connectMessage.setContent(text);
        connectMessage.setSender(NetworkInterfaceUtil.getAddress());
        connectMessage.setType(ConnectMessage.MessageType.CLIPBOARD);
        simpMessagingTemplate.convertAndSend("/topic/public", JSON.toJSON(connectMessage));
    }
}
