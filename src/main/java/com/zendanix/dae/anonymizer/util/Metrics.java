/*
 * Records Micrometer meters for proxy traffic. Counters track ingress channel opens, closes and
 * errors, request errors, and incoming requests and forward errors tagged by strategy. Timers
 * measure how long an ingress channel, or a forwarded remote channel, stays open. Each timer
 * starts at the call and stops in a close-future listener.
 */
package com.zendanix.dae.anonymizer.util;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class Metrics {

  private final MeterRegistry meterRegistry;

  public Metrics(MeterRegistry meterRegistry) {
    this.meterRegistry = meterRegistry;
  }

  public void ingressOpen(Channel channel) {
    meterRegistry.counter("channel.ingress.open").increment();
    // The sample starts at open and stops when the channel closes. The close counter is bumped in
    // the same listener, so open minus close gives the number of channels still open.
    Timer.Sample channelTimer = Timer.start(meterRegistry);
    channel.closeFuture().addListener((ChannelFutureListener) future -> {
      channelTimer.stop(meterRegistry.timer("channel.ingress.inuse"));
      meterRegistry.counter("channel.ingress.close").increment();
    });
  }

  public void ingressError() {
    meterRegistry.counter("channel.ingress.error").increment();
  }

  public void requestError() {
    meterRegistry.counter("http.request.error").increment();
  }

  public void requestIn(String strategyName) {
    meterRegistry.counter("http.request.in", "strategy", strategyName).increment();
  }

  public void forward(Channel remoteChannel, String strategyName) {
    Timer.Sample channelTimer = Timer.start(meterRegistry);
    // Each call adds its own listener, so calling this twice for one channel records two timings.
    remoteChannel.closeFuture().addListener((ChannelFutureListener) future -> channelTimer.stop(
        meterRegistry.timer("http.request.forward", "strategy", strategyName)));
  }

  public void forwardError(String strategyName) {
    meterRegistry.counter("http.request.forward.error", "strategy", strategyName).increment();
  }

  @PostConstruct
  private void registerMetrics() {
    // Pre-registering makes the ingress meters appear at zero before any traffic. Strategy-tagged
    // meters cannot be pre-registered because their tag values are only known at call time.
    meterRegistry.counter("channel.ingress.open");
    meterRegistry.counter("channel.ingress.close");
    meterRegistry.timer("channel.ingress.inuse");
    meterRegistry.counter("channel.ingress.error");
  }
}
