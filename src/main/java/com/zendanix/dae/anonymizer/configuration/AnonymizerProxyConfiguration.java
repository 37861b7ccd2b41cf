/*
 * Supplies the Netty building blocks for an HTTP proxy: server and client bootstraps, acceptor and
 * worker event loop groups, HTTP request and response codecs, compression handlers, idle detection
 * and debug logging. All of these are prototype-scoped, so each lookup from the container yields a
 * new instance. This matters because codec and idle handlers keep per-connection state and each
 * pipeline needs its own. RestTemplate, TextAnonymizer and RuDomesticTrafficResolver are
 * singletons, and the last two are built from AnonymizerProxyConfig values.
 */
package com.zendanix.dae.anonymizer.configuration;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.zendanix.dae.anonymizer.channel.service.RuDomesticTrafficResolver;
import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.mapper.pds.UidRetriever;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.web.client.RestTemplate;

@Configuration
@RequiredArgsConstructor
public class AnonymizerProxyConfiguration {

  /**
   * Both are injected through the Lombok-generated constructor and read lazily, inside bean
   * methods or the anonymizer's supplier.
   */
  private final AnonymizerProxyConfig anonymizerConfig;
  private final UidRetriever uidRetriever;

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  ServerBootstrap serverBootstrap() {
    return new ServerBootstrap();
  }

  @Bean("acceptorGroup")
  @Scope(scopeName = SCOPE_PROTOTYPE)
  EventLoopGroup acceptorGroup() {
    // A single event loop is used for accepting connections.
    return new NioEventLoopGroup(1);
  }

  @Bean("workerGroup")
  @Scope(scopeName = SCOPE_PROTOTYPE)
  EventLoopGroup workerGroup() {
    // The no-argument constructor lets Netty pick its default thread count for connection I/O.
    return new NioEventLoopGroup();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  Bootstrap bootstrap() {
    return new Bootstrap();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  LoggingHandler loggingHandler() {
    // Output appears only when this handler's logger has DEBUG enabled.
    return new LoggingHandler(LogLevel.DEBUG);
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  HttpRequestDecoder httpRequestDecoder() {
    return new HttpRequestDecoder();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  HttpResponseEncoder httpResponseEncoder() {
    return new HttpResponseEncoder();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  HttpRequestEncoder httpRequestEncoder() {
    return new HttpRequestEncoder();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  HttpResponseDecoder httpResponseDecoder() {
    return new HttpResponseDecoder();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  HttpContentCompressor httpContentCompressor() {
    return new HttpContentCompressor();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  HttpContentDecompressor httpContentDecompressor() {
    return new HttpContentDecompressor();
  }

  @Bean
  @Scope(scopeName = SCOPE_PROTOTYPE)
  IdleStateHandler idleStateHandler() {
    // Only the all-idle timer is set; a zero reader or writer timeout disables those events. The
    // Duration is truncated to whole seconds, so 90.7s becomes 90, and anything under one second
    // becomes 0, which disables idle detection.
    return new IdleStateHandler(0, 0, (int)anonymizerConfig.getIdleChannelTimeout().getSeconds());
  }

  @Bean
  RestTemplate restTemplate() {
    return new RestTemplate();
  }

  @Bean
  TextAnonymizer textAnonymizer() {
    // The lambda calls the retriever every time the supplier is invoked, passing the configured
    // token length, so no UID is cached here.
    return new TextAnonymizer(() -> uidRetriever.getRandomUid(anonymizerConfig.getLastNameUniqueTokenLength()));
  }

  @Bean
  RuDomesticTrafficResolver ruDomesticTrafficResolver() {
    return new RuDomesticTrafficResolver(anonymizerConfig.getRuDomesticAirportsSource());
  }
}
