package com.android.fastconnect;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * Component scanning covers this package and its subpackages, so the controller and schedule below
 * are picked up.
 */
@SpringBootApplication
public class FastConnectApplication {


    public static void main(String[] args) {
        //读取剪切板需要非 headless 的 AWT 环境
        new SpringApplicationBuilder(FastConnectApplication.class).headless(false).run(args);
    }

}
