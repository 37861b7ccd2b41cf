/*
 * Answers requests whose URL is exactly the health-check path with a plain-text 200 reply, then
 * closes the connection. Each incoming part goes to scheduleExecution with a callback, which runs
 * later with the shared context from the queue. Earlier parts are released and another read is
 * requested; the final part triggers the reply on the ingress channel.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.configuration.AnonymizerProxyConfig;
import com.zendanix.dae.anonymizer.util.ChannelHelper;
import com.zendanix.dae.anonymizer.util.ProcessingStrategyHelper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.Queue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
public class HealthCheckStrategy extends AbstractRequestStrategy {

  private static final Logger logger = LoggerFactory.getLogger(HealthCheckStrategy.class);

  protected HealthCheckStrategy(AnonymizerProxyConfig anonymizerProxyConfig,
      BeanFactory beanFactory, ChannelHelper channelHelper,
      ProcessingStrategyHelper processingStrategyHelper, ProxyTargetResolver proxyTargetResolver) {
    super(anonymizerProxyConfig, beanFactory, channelHelper, processingStrategyHelper, proxyTargetResolver);
  }

  private static final String HEALTH_CHECK_URL = "/health/check";
  private static final String SUCCESS_RESPONSE = "SUCCESS";

  @Override
  public boolean isApplicable(String url, HttpHeaders ignored) {
    // Exact string match, so a variant such as a trailing slash is not handled by this strategy.
    return HEALTH_CHECK_URL.equals(url);
  }

  // Header and content parts are drained; the final part triggers the response.
  @Override
  public void process(Object request, Queue<Consumer<SharedContextReference>> sharedContextExecutionQueue) {
    if (isHeaderPart(request) || isContentPart(request)) {
      scheduleExecution(request, this::continueReading, sharedContextExecutionQueue);
    } else {
      scheduleExecution(request, this::sendSuccessResponse, sharedContextExecutionQueue);
    }
  }

  public void continueReading(Object request, SharedContextReference sharedContextReference) {
    // Requests the next inbound part from the ingress handler context, so the remaining parts keep
    // arriving until the last one.
    sharedContextReference.get().getIngressHandlerContext().read();
    // Drops this part's reference because it is not forwarded anywhere.
    ReferenceCountUtil.release(request);
  }

  public void sendSuccessResponse(Object request, SharedContextReference sharedContextReference) {
    var ch = sharedContextReference.get().getIngressChannel();
    var headers = new DefaultHttpHeaders();
    // String length equals the UTF-8 byte count only because the text is ASCII: "SUCCESS" is 7
    // characters and 7 bytes; non-ASCII text would make this header wrong.
    headers.set(HttpHeaderNames.CONTENT_LENGTH, SUCCESS_RESPONSE.length());
    headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.TEXT_PLAIN);

    var responseMessage = Unpooled.copiedBuffer(SUCCESS_RESPONSE, CharsetUtil.UTF_8);

    var defaultHttpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, headers);
    var lastHttpContent = new DefaultLastHttpContent(responseMessage);
    // Header is queued without flushing, then sent together with the body in one flush below.
    ch.write(defaultHttpResponse);
    // The CLOSE listener closes the channel once the write completes, so the connection is not
    // reused.
    ch.writeAndFlush(lastHttpContent).addListener(ChannelFutureListener.CLOSE);
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }
}
