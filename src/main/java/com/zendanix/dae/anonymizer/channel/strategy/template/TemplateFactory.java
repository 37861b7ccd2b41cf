/*
 * Spring component that, while being built, finds every YAML file under classpath templates/,
 * parses each into a request and a response Template and stores them under a key made from the
 * file's sub-directory and upper-cased name. The getters look up a key without regard to case and
 * return a copy of the stored template, so per-message pass state is not shared between callers.
 * The set of sub-directories seen tells callers whether templates exist for a given path.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class TemplateFactory {

    private static final Logger logger = LoggerFactory.getLogger(TemplateFactory.class);

    private final Map<String, Template> responseTemplatesByRequestType = new HashMap<>();
    private final Map<String, Template> requestTemplatesByRequestType = new HashMap<>();

    private final Set<String> paths = new HashSet<>();

    public TemplateFactory(Actions actions) throws Exception {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(getClass().getClassLoader());

        // Registers the custom mapper before any template file is parsed.
        configureCustomMappers();

        for (Resource resource : resolver.getResources("classpath:templates/**/*.yaml")) {
            String filename = resource.getFilename();

            if (!Objects.nonNull(filename))
                throw new IllegalStateException();

            // Example: "orders/Booking.yaml" gives requestType "BOOKING", path "orders/" and key
            // "ORDERS/BOOKING"; a file directly under templates/ is keyed just "BOOKING". A later
            // file with the same key replaces an earlier one.
            String requestType = filename.replace(".yaml", "").toUpperCase();
            String path = getPath(resource, filename);
            logger.info("Processing template file {}", String.format("%s%s", path, filename));

            // Stored with its trailing slash, so hasTemplatesForPath expects the same form, such
            // as "orders/".
            if (!path.isEmpty())
                paths.add(path);

            var key = path.isEmpty() ? requestType : String.format("%s%s", path, requestType).toUpperCase();
            TemplateParser templateParser = new TemplateParser(resource, actions);
            requestTemplatesByRequestType.put(key, templateParser.getRequestTemplate());
            responseTemplatesByRequestType.put(key, templateParser.getResponseTemplate());
        }
    }

    // Returns the sub-directory of the resource below "/templates/", or "" if there is none.
    public String getPath(Resource resource, String filename) throws IOException {
        String uri = resource.getURI().toString();
        int index = uri.indexOf("/templates/");
        if (index == -1)
            return "";

        // Example: for ".../templates/orders/Booking.yaml" and filename "Booking.yaml" this
        // returns "orders/".
        return uri.substring(index + "/templates/".length(), uri.length() - filename.length());
    }

    public void configureCustomMappers() {
        AnonymizationStrategy.DEANONYMIZER.setCustomMapper("name", new NameCustomMapper());
    }

    private Template getTemplate(Map<String, Template> source, String key) {
        if (key == null)
            return null;
        // Upper-casing the key matches how keys were stored; a fresh copy is returned each time so
        // the stored template is never put into a pass.
        Template template = source.get(key.toUpperCase());
        return template != null ? new Template(template) : null;
    }

    public Template getResponseTemplate(String key) {
        return getTemplate(responseTemplatesByRequestType, key);
    }

    public Template getRequestTemplate(String key) {
        return getTemplate(requestTemplatesByRequestType, key);
    }

    public boolean hasTemplatesForPath(String path) {
        return this.paths.contains(path);
    }
}
