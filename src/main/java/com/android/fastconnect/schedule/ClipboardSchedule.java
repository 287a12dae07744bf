package com.android.fastconnect.schedule;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

@Component
@Configuration
@EnableScheduling
public class ClipboardSchedule {

    /**
     * Prints the system clipboard to stderr when it holds text. An empty clipboard or non-text
     * content is skipped.
     */
    private void configureTasks() {
        System.err.println("执行静态定时任务时间: " + LocalDateTime.now());
        // Toolkit clipboard access needs a non-headless AWT environment.
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable trans = clipboard.getContents(null);
        if (trans != null) {
            if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    String text = (String) trans.getTransferData(DataFlavor.stringFlavor);
                    System.err.println(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
