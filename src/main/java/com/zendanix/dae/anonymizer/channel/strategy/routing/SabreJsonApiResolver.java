/*
 * Adds a fallback to the generic prefix matching for paths that begin with a version segment. If
 * no service path is a plain prefix of the URI, a service whose path starts with something like
 * "/v1" can still match a URI that carries a different version. It matches when the rest of the
 * URI after its version starts with the rest of the service path after its version. Each fallback
 * match is logged as a warning naming the requested version and the service used.
 */
package com.zendanix.dae.anonymizer.channel.strategy.routing;

import com.zendanix.dae.anonymizer.channel.strategy.SharedContextReference;
import com.zendanix.dae.anonymizer.channel.strategy.routing.RoutingConfiguration.Service;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Slf4j
@Component("SabreJsonApiResolver")
@Scope("prototype")
public class SabreJsonApiResolver extends GenericResolver {
    /**
     * The path must begin with "/v", a digit and then any digits or dots, followed by a slash and
     * anything after it. Example: "/v2.1/shop/air" gives version "v2.1" and path "/shop/air"; a
     * bare "/v1" fails because the path group needs a slash.
     */
    private static final Pattern VERSION_PATH_PATTERN = Pattern.compile("^/(?<version>v\\d[\\d.]*)(?<path>/.*)");

    /**
     * This method adds support for calling any specific version of the uri.
     */
    @Override
    protected List<Service> findMatchingServices(String uri, SharedContextReference scr) {

        // Plain prefix matches take priority, so the versionless comparison runs only when none
        // exist.
        final List<Service> matchingServices = super.findMatchingServices(uri, scr);
        if (!matchingServices.isEmpty()) {
            return matchingServices;
        }

        return services.stream()
                .filter(svc -> matchUnversionedService(svc, uri, scr))
                .collect(Collectors.toList());
    }

    private boolean matchUnversionedService(final Service service, String uri, SharedContextReference scr) {
        String chid = scr.get().getChannelUuid();
        String rqid = scr.get().getRequestId();
        // A null or empty service path would already have matched in the first stage, so every
        // path checked here is non-empty.
        final Matcher servicePathMatcher = VERSION_PATH_PATTERN.matcher(service.getPath());
        // Path does not match. Skip
        if (!servicePathMatcher.matches()) {
            return false;
        }

        final Matcher uriMatcher = VERSION_PATH_PATTERN.matcher(uri);
        // Uri does not match. Skip
        if (!uriMatcher.matches()) {
            return false;
        }

        // Match the path (without version) to the given service
        if (uriMatcher.group("path").startsWith(servicePathMatcher.group("path"))) {
            log.warn("|chid:{}|rid:{}|message: Version {} specified in uri {} is not supported! " +
                            "Using forward for service: {}" +
                            "This may cause unexpected errors. Please review JSON proxy forward settings.",
                    chid, rqid, uriMatcher.group("version"), uri, service.getName());
            return true;
        }

        return false;
    }

}
