/*
 * Registry that maps template action names to factories building Action instances from argument
 * strings and the current strategy. Most entries wrap a constructor directly. The "custom" entry
 * loads a class by name through reflection and fills its constructor from the argument array and
 * Spring beans. Callers look a name up with getActionTemplate, then call create on the returned
 * Template for each configured action.
 */
package com.zendanix.dae.anonymizer.channel.strategy.template;

import com.zendanix.dae.anonymizer.mapper.pds.PersonalDataRetriever2;
import com.zendanix.dae.anonymizer.mapper.transliterate.PersonalDataTransliterator;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
class Actions {

    private final Map<String, Template> actionTemplateMap;

    public Actions(
            PersonalDataRetriever2 pdr,
            PersonalDataTransliterator pdt,
            Lookups lookups,
            BeanFactory beanFactory) {
        // Map.of builds an immutable map and rejects duplicate keys at construction, so each
        // action name has exactly one factory; the map-later entry hands this registry itself to
        // PaxIdSourceFactory.
        actionTemplateMap = Map.of(
                "map", MapAction::new,
                "map-later",
                (args, strategy) -> new MapLaterAction(PaxIdSourceFactory.paxIdSource(args, strategy, this)),
                "find-and-map", FindAndMapAction::new,
                "store-in-pds",
                (args, strategy) -> new StoreInPdsAction(args, pdr),
                "map-passport-data", ((args, strategy) -> new PassportDataMapper(args)),
                "custom", (args, strategy) -> customActionTemplate(args, beanFactory),
                "lookup", (args, strategy) -> new LookupAction(args, pdr, pdt, lookups),
                "set", (args, strategy) -> new SetAction(args),
                "lookup-and-map-name", (args, strategy) -> new LookupAndMapNameAction(args, pdr, pdt)
        );
    }

    /**
     * An unknown action name gives an empty Optional rather than an exception.
     */
    Optional<Template> getActionTemplate(String actionName) {
        return Optional.ofNullable(actionTemplateMap.get(actionName));
    }

    /**
     * args[0] is skipped, args[1] names the class and the rest are forwarded; a name without a dot
     * is resolved in this package, so "Foo" becomes
     * com.zendanix.dae.anonymizer.channel.strategy.template.Foo, while "x.y.Foo" is used as given.
     * Any failure, including fewer than two arguments or an unknown class, is rethrown as a
     * RuntimeException.
     */
    private Action customActionTemplate(String[] args, BeanFactory beanFactory) {
        try {
            var defaultPackage = "com.zendanix.dae.anonymizer.channel.strategy.template";
            var className = args[1];
            var adjustedClassName = className.contains(".") ? className : String.format("%s.%s", defaultPackage, className);
            var arguments = Arrays.copyOfRange(args, 2, args.length);
            return createActionInstance(adjustedClassName, arguments, beanFactory);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Action createActionInstance(String className, String[] args, BeanFactory beanFactory)
            throws Exception {
        Class<?> clazz = Class.forName(className);
        // A constructor marked with BeanAwareConstructor wins; otherwise the class must declare a
        // constructor taking exactly one String[], or getDefaultActionConstructor throws.
        Constructor<?> constructor = Arrays.stream(clazz.getDeclaredConstructors())
                .filter(cns -> cns.isAnnotationPresent(BeanAwareConstructor.class))
                .findFirst()
                .orElseGet(() -> getDefaultActionConstructor(clazz, args));
        @SuppressWarnings("squid:S3011")
        Object[] ctrArgs = Arrays.stream(constructor.getParameterTypes())
                .map(
                        ctrArgClass -> {
                            // Each String[] parameter receives the forwarded arguments, and every
                            // other parameter type is fetched from the BeanFactory, so those types
                            // must be registered beans.
                            if (ctrArgClass.equals(args.getClass())) {
                                return args;
                            }
                            return beanFactory.getBean(ctrArgClass);
                        })
                .toArray();
        // A class that does not implement Action fails here with a ClassCastException.
        return (Action) constructor.newInstance(ctrArgs);
    }

    private Constructor<?> getDefaultActionConstructor(Class<?> clazz, String[] args) {
        try {
            return clazz.getDeclaredConstructor(args.getClass());
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Factory signature shared by every registry entry: the action's argument strings plus the
     * strategy in effect.
     */
    interface Template {
        Action create(
                String[] args,
                AnonymizationStrategy strategy);
    }
}
