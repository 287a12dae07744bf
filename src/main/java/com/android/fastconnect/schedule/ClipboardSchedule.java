package com.android.fastconnect.schedule;

import com.android.fastconnect.controller.ConnectController;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Configuration
@EnableScheduling
public class ClipboardSchedule {

    @Autowired
    private ConnectController connectController;

    /**
     * Every five seconds, prints the system clipboard to stderr when it holds text and broadcasts it
     * through ConnectController.clipboard. An empty clipboard or non-text content is skipped.
     */
    @Scheduled(fixedRate = 5000)
    private void readClipboard() {
        System.err.println("执行静态定时任务时间: " + LocalDateTime.now());
        // Toolkit clipboard access needs a non-headless AWT environment.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable trans = clipboard.getContents(null);
        if (trans != null) {
            if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    String text = (String) trans.getTransferData(DataFlavor.stringFlavor);
                    System.err.println(text);
                    connectController.clipboard(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
