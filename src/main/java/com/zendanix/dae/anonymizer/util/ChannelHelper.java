/*
 * Writes to Netty channels in two forms: flushing an empty buffer, optionally closing afterwards,
 * and sending a complete HTTP response. The response is a header part with Content-Length, then a
 * single last-content body. The channel closes once the body write completes, so each response
 * ends the connection.
 */
package com.zendanix.dae.anonymizer.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.io.InputStream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ChannelHelper {

  public void closeOnFlush(@Nullable Channel ch) {
    if (ch != null && ch.isActive()) {
      // Writing the empty buffer flushes queued writes, and the CLOSE listener closes only after
      // that write completes, so pending data is sent first. Null or inactive channels are
      // ignored.
      ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
    }
  }

  public void flush(Channel ch) {
    if (ch != null && ch.isActive()) {
      ch.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }
  }

  public void respondWithServiceUnavailable(Channel ch, String responseMessageString, HttpResponseStatus httpStatus) {
    // Content-Length counts UTF-8 bytes, not characters; for example, "é" adds 2.
    ByteBuf responseMessage = Unpooled.copiedBuffer(responseMessageString, CharsetUtil.UTF_8);

    // The status comes from the caller, and the protocol is always HTTP/1.0.
    DefaultHttpResponse defaultHttpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_0, httpStatus);
    defaultHttpResponse.headers().add(HttpHeaderNames.CONTENT_LENGTH, responseMessage.readableBytes());
    DefaultLastHttpContent lastHttpContent = new DefaultLastHttpContent(responseMessage);

    ch.writeAndFlush(defaultHttpResponse);
    // The close listener sits on the body write, so the channel closes only after the whole
    // response has been written.
    ch.writeAndFlush(lastHttpContent).addListener(ChannelFutureListener.CLOSE);
  }

  @SneakyThrows
  public void respondWithXmlError(Channel ch, String responseResourcePath) {
    // The path is resolved from the classpath root through the class loader, so it takes no
    // leading slash.
    InputStream responseResource = getClass().getClassLoader().getResourceAsStream(responseResourcePath);

    if (null == responseResource) {
      log.error("Invalid error response body: {}. Using default.", responseResourcePath);
      // A missing resource falls back to a plain-text 500 reading "Internal Error".
      respondWithServiceUnavailable(ch, "Internal Error", HttpResponseStatus.INTERNAL_SERVER_ERROR);

      return;
    }

    byte[] data;
    // Try-with-resources closes the stream; any IOException is rethrown unchecked via
    // @SneakyThrows.
    try (responseResource) {
      data = responseResource.readAllBytes();
    }
    ByteBuf responseMessage = Unpooled.copiedBuffer(data);
    // Always answers 500 over HTTP/1.1 with a text/xml body.
    DefaultHttpResponse errorResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
        HttpResponseStatus.INTERNAL_SERVER_ERROR);

    errorResponse.headers().add(HttpHeaderNames.CONTENT_LENGTH, data.length);
    errorResponse.headers().add(HttpHeaderNames.CONTENT_TYPE, "text/xml");
    DefaultLastHttpContent lastHttpContent = new DefaultLastHttpContent(responseMessage);

    ch.writeAndFlush(errorResponse);
    ch.writeAndFlush(lastHttpContent).addListener(ChannelFutureListener.CLOSE);
  }
}
