package com.telnelin.runtime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Stand-in for the runtime host that loads this module: boots Spring Boot over the com.telnelin
 * packages with scheduling on, so the module's controllers, services and poll job run.
 */
@SpringBootApplication(scanBasePackages = "com.telnelin")
@EnableScheduling
public class RuntimeApplication {

    public static void main(String[] args) {
        SpringApplication.run(RuntimeApplication.class, args);
    }
}
