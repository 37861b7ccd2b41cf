/*
 * Holds, immutably, everything one proxied request and its response strategy need: the Netty
 * channels and handler contexts, the connection future, body aggregators, target address,
 * templates, variables and anonymizer. Lombok generates the builder, getters, equality and string
 * form, and `toBuilder` lets a caller derive a changed copy. The only mutable part is the
 * attribute map behind `setAttribute`/`getAttribute`.
 */
package com.zendanix.dae.anonymizer.channel.strategy;

import com.zendanix.dae.anonymizer.channel.service.TextAnonymizer;
import com.zendanix.dae.anonymizer.channel.strategy.routing.TargetAddress;
import com.zendanix.dae.anonymizer.channel.strategy.template.Template;
import com.zendanix.dae.anonymizer.channel.strategy.template.Variables;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Request/response processing context. It should not be modified by request and {@link ResponseStrategy} implementations.
 * The only exception is getAttribute/setAttribute methods - these methods can be freely used by strategy implementations to exchange attribute values.
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
public final class ProcessingContext {

	/**
	 * The remote channel is read from this future, so a context built without it reports no remote
	 * channel.
	 */
	private final ChannelFuture remoteChannelFuture;
	private final Bootstrap bootstrap;
	private final String requestUri;
	private final HttpMethod requestMethod;

	private final Channel ingressChannel;
	private final BodyAggregator requestAggregator;
	private final BodyAggregator responseAggregator;

	private final TargetAddress targetAddress;

	private final ChannelHandlerContext ingressHandlerContext;
	private final ChannelHandlerContext responseHandlerContext;

	private final UUID channelUuid;
	private final String requestId;
	private final String requestStrategyName;

	private final HttpHeaders requestHeaders;

	private final Class<? extends ResponseStrategy> responseStrategyClass;

	private final Template requestTemplate;
	private final Template responseTemplate;
	private final Variables templateVariables;
	private final TextAnonymizer textAnonymizer;

	/**
	 * Used directly by `setAttribute`/`getAttribute`, so it must be supplied non-null and
	 * writable. A `toBuilder` copy keeps the same map reference, so attributes set on either
	 * context are visible in both.
	 */
	private final Map<String, Object> attributes;

	/**
	 * Return a channel for communication with remote host.
	 *
	 * @return {@link Channel}
	 */
	public Channel getRemoteChannel() {
		// Netty exposes the channel even before the connect completes, so callers may get a
		// channel that is not yet active.
		return remoteChannelFuture == null ? null : remoteChannelFuture.channel();
	}

	public void setAttribute(String attrName, Object attrValue) {
		// Putting an existing name replaces its previous value.
		attributes.put(attrName, attrValue);
	}

	public Object getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	public String getRequestId() {
		// Replaces the Lombok getter so log output shows "N/A" instead of null.
		return requestId == null ? "N/A" : requestId;
	}

	public String getChannelUuid() {
		// Returns the text form rather than the UUID itself.
		return channelUuid == null ? "N/A" : channelUuid.toString();
	}

	public String getRequestStrategyName() {
		return requestStrategyName == null ? "N/A" : requestStrategyName;
	}
}
