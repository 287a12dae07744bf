/*
 * Sets up STOMP over WebSocket: clients connect at /ws, send to destinations under /app for the
 * application's message handlers, and subscribe under /topic, where an in-memory broker sends each
 * message to every subscriber.
 */
package com.android.fastconnect.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        //客户端页面在别处提供，允许任意来源
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // A send to /app/connect.add reaches the handler mapped to connect.add, because Spring
        // strips this prefix before matching.
        registry.setApplicationDestinationPrefixes("/app");
        registry.enableSimpleBroker("/topic");
        //按命令行输出的顺序推送给客户端
        registry.setPreservePublishOrder(true);
    }
}
