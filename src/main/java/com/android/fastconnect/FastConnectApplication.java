package com.android.fastconnect;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning covers this package and its subpackages, so the controller and schedule below
 * are picked up.
 */
@SpringBootApplication()
public class FastConnectApplication {


    public static void main(String[] args) {
        SpringApplication.run(FastConnectApplication.class, args);
    }

}
