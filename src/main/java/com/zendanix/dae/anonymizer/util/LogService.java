/*
 * Logs proxy traffic at four points, each with its own named SLF4J logger: request arriving,
 * request forwarded upstream, upstream response arriving, and response sent back. Request and
 * response heads go out at INFO, with method, URI, status, protocol and headers. Body chunks go
 * out at DEBUG, carrying only a subtype label. Every line includes the channel UUID and request ID
 * from ProcessingContext. Any other message type is not logged.
 */
package com.zendanix.dae.anonymizer.util;

import com.zendanix.dae.anonymizer.channel.strategy.ProcessingContext;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LogService {

  private static final Logger anonymizerIn = LoggerFactory.getLogger("anonymizer.in");
  private static final Logger anonymizerProxyOut = LoggerFactory.getLogger("anonymizer.proxy.out");
  private static final Logger anonymizerProxyIn = LoggerFactory.getLogger("anonymizer.proxy.in");
  private static final Logger anonymizerOut = LoggerFactory.getLogger("anonymizer.out");

  /**
   * Each template is pipe-delimited with fixed keys, so log lines can be parsed by key.
   */
  private static final String RQ_TEMPLATE = "|chid:{}|rid:{}|subtype:{}|method:{}|protocol:{}|uri:{}|headers:{}";
  private static final String RS_TEMPLATE = "|chid:{}|rid:{}|subtype:{}|statusCode:{}|protocol:{}|headers:{}";
  private static final String IGNORED_RS_TEMPLATE = "IGNORED OUTPUT|chid:{}|rid:{}|subtype:{}|statusCode:{}|protocol:{}|headers:{}";
  private static final String CONTENT_TEMPLATE = "|chid:{}|rid:{}|subtype:{}";
  private static final String IGNORED_CONTENT_TEMPLATE = "IGNORED OUTPUT|chid:{}|rid:{}|subtype:{}";
  private static final String LAST_HTTP_CONTENT = "LastHttpContent";
  private static final String HTTP_CONTENT = "HttpContent";
  private static final String HTTP_REQUEST = "HttpRequest";
  private static final String HTTP_RESPONSE = "HttpResponse";

  public void logSwitchIn(Object msg, ProcessingContext context) {
    logToRequestLogger(msg, context, anonymizerIn);
  }

  public void logSwitchProxyOut(Object msg, ProcessingContext context) {
    logToRequestLogger(msg, context, anonymizerProxyOut);
  }

  public void logSwitchProxyIn(Object msg, ProcessingContext context) {
    // Upstream responses are never marked as ignored.
    logToResponseLogger(msg, context, anonymizerProxyIn, false);
  }

  public void logSwitchOut(Object msg, ProcessingContext context, boolean isIgnored) {
    logToResponseLogger(msg, context, anonymizerOut, isIgnored);
  }

  private void logToRequestLogger(Object msg, ProcessingContext context, Logger rqLogger) {
    // DefaultFullHttpRequest extends DefaultHttpRequest, so a full request is logged once as a
    // request head, not as content.
    if (msg instanceof DefaultHttpRequest) {
      DefaultHttpRequest request = (DefaultHttpRequest) msg;
      String methodName = request.method().name();
      String uri = request.uri();
      LoggedHeaders headers = new LoggedHeaders(request.headers(), rqLogger.isDebugEnabled());
      String protocol = request.protocolVersion().text();
      rqLogger.info(RQ_TEMPLATE, context.getChannelUuid(), context.getRequestId(), HTTP_REQUEST, methodName, protocol,
          uri, headers);
    } else if (msg instanceof LastHttpContent) {
      rqLogger.debug(CONTENT_TEMPLATE, context.getChannelUuid(), context.getRequestId(), LAST_HTTP_CONTENT);
    } else if (msg instanceof HttpContent) {
      rqLogger.debug(CONTENT_TEMPLATE, context.getChannelUuid(), context.getRequestId(), HTTP_CONTENT);
    }
  }

  private void logToResponseLogger(Object msg, ProcessingContext context, Logger rsLogger, boolean isIgnored) {
    if (msg instanceof DefaultHttpResponse) {
      DefaultHttpResponse response = (DefaultHttpResponse) msg;
      int status = response.status().code();
      LoggedHeaders headers = new LoggedHeaders(response.headers(), rsLogger.isDebugEnabled());
      String protocol = response.protocolVersion().text();
      // The ignored flag changes only the "IGNORED OUTPUT" prefix, never whether the line is
      // written.
      rsLogger.info((isIgnored ? IGNORED_RS_TEMPLATE : RS_TEMPLATE), context.getChannelUuid(), context.getRequestId(),
          HTTP_RESPONSE, status, protocol, headers);
    } else if (msg instanceof LastHttpContent) {
      rsLogger.debug((isIgnored ? IGNORED_CONTENT_TEMPLATE : CONTENT_TEMPLATE), context.getChannelUuid(),
          context.getRequestId(), LAST_HTTP_CONTENT);
    } else if (msg instanceof HttpContent) {
      rsLogger.debug((isIgnored ? IGNORED_CONTENT_TEMPLATE : CONTENT_TEMPLATE), context.getChannelUuid(),
          context.getRequestId(), HTTP_CONTENT);
    }
  }

  /**
   * Wraps headers so that their text is built only if SLF4J formats the message, which happens
   * when the level is enabled.
   */
  @Data
  protected static final class LoggedHeaders {

    private final DefaultHttpHeaders headers;
    private final boolean hidden;

    private LoggedHeaders(HttpHeaders headers, boolean hidden) {
      // The cast requires DefaultHttpHeaders; any other HttpHeaders implementation throws
      // ClassCastException here.
      this.headers = (DefaultHttpHeaders) headers;
      this.hidden = hidden;
    }

    @Override
    public String toString() {
      if (hidden) {
        return "[*****]";
      }

      // Entries appear in stored order, one per value, so a repeated header appears repeatedly.
      // For example, Host=a and Accept=b render as "[Host:a Accept:b]".
      return "[" + StreamSupport.stream(
          Spliterators.spliteratorUnknownSize(headers.iteratorCharSequence(), Spliterator.ORDERED),
          false).map(entry -> entry.getKey() + ":" + entry.getValue()).collect(Collectors.joining(" "))
          + "]";
    }
  }
}
