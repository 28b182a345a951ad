package app.json;

import com.fasterxml.jackson.annotation.b0_2;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.introspect.h0;
import com.fasterxml.jackson.databind.introspect.k0;
import com.fasterxml.jackson.databind.util.x_2;
import com.fasterxml.jackson.databind.y_2;

import java.io.Serializable;

import app.handlers.ConfigHandler;

/**
 * Base for mapper configurations. Introspection helpers, per-type overrides and handler flags are
 * fixed at construction, and the feature-flag methods return new instances instead of changing
 * this one.
 */
public abstract class MapperConfigBase extends BaseConfig
        implements Serializable
    {
    /**
     * Shared empty override, returned for types without an override of their own
     */
    protected final static ConfigOverride defaultOverrides = ConfigOverride.empty();

    /**
     * Basic default for feature flags
     */
    private final static long DEFAULT_FEATURES = (MapperFeature.c());

    /**
     * All auto-detection features; if every one is enabled the visibility defaults stay as they are
     */
    private final static long AUTO_DETECT_MASK = MapperFeature.AUTO_DETECT_FIELDS.e()
            | MapperFeature.AUTO_DETECT_GETTERS.e()
            | MapperFeature.AUTO_DETECT_IS_GETTERS.e()
            | MapperFeature.AUTO_DETECT_SETTERS.e()
            | MapperFeature.AUTO_DETECT_CREATORS.e();

    /*
    /**********************************************************
    /* Configuration settings, introspection
    /**********************************************************
     */

    /**
     * Resolves mix-in classes
     */
    protected final h0 introspector;

    protected final ConfigHandler configHandler;

    /**
     * Resolves type information for types and classes
     */
    protected final x_2 typeResolver;

    /**
     * Fixed type information; null if it is to be resolved per type
     */
    protected final y_2 cachedInfo;

    /**
     * Active view, if any; null if not.
     */
    protected final Class _activeView;

    protected final Attributes defaults;

    /**
     * Per-type configuration overrides.
     */
    protected final ConfigOverrides configOverrides;

    protected final HandlerFlags handlerFlags;

    /*
    /**********************************************************
    /* Construction
    /**********************************************************
     */

    protected MapperConfigBase(ConfigSettings app,
                               ConfigHandler defaultHandlers, h0 ai,
                               x_2 typeFactory, ConfigOverrides configOverrides, HandlerFlags mixins)
        {
        super(app, DEFAULT_FEATURES);
        introspector = ai;
        configHandler = defaultHandlers;
        typeResolver = typeFactory;
        cachedInfo = null;
        _activeView = null;
        defaults = Attributes.empty();
        this.configOverrides = configOverrides;
        handlerFlags = mixins;
        }

    /**
     * Returns the fixed type information if there is one, else resolves it for the given type.
     *
     * @param valueType Type to resolve the information for
     * @return Type-resolution info to use for given type
     */
    public y_2 getTypeInfo(com.fasterxml.jackson.databind.l_2 valueType)
        {
        // A non-null cachedInfo is used for every type, and per-type resolution through
        // typeResolver happens only when it is null.
        y_2 c = cachedInfo;
        if (c != null)
            {
            return c;
            }
        c = typeResolver.a(valueType, this);
        return c;
        }

    /**
     * Follows the same rule as getTypeInfo: the fixed cachedInfo wins over per-class resolution.
     */
    public y_2 getClassInfo(Class t)
        {
        y_2 c = cachedInfo;
        if (c != null)
            {
            return c;
            }
        return typeResolver.b(t, this);
        }

    public final Class getActiveView()
        {
        return _activeView;
        }

    public final Attributes getDefaults()
        {
        return defaults;
        }

    public final HandlerFlags getHandlerFlags()
        {
        return handlerFlags;
        }

    /**
     * A per-type mergeable setting wins, otherwise the global default is used. The result may be
     * null if neither is set.
     */
    public Boolean getDefaultBoolean(Class clz)
        {
        ConfigOverride overrides = configOverrides.findOverride(clz);

        if (overrides != null)
            {
            Boolean mergeable = overrides.getMergeable();
            if (mergeable != null)
                {
                return mergeable;
                }
            }
        Boolean mergeable = configOverrides.getDefaultMergeable();
        return mergeable;
        }

    public final com.fasterxml.jackson.annotation.p_2.a_2 findFormatOverride(Class baseType)
        {
        // Returns null both when the type has no override and when its override has no format.
        ConfigOverride overrides = configOverrides.findOverride(baseType);
        if (overrides != null)
            {
            com.fasterxml.jackson.annotation.p_2.a_2 f = overrides.getFormat();
            if (f != null)
                {
                return f;
                }
            }
        return null;
        }

    /**
     * Merges the value found through annotations with the override configured for the type.
     *
     * @param baseType     Type to use as key for the override lookup
     * @param annotatedGeo Annotated entity that may have explicit annotations
     * @return merged value
     */
    public final com.fasterxml.jackson.annotation.p_2.a_2 findMergedFormat(Class baseType, com.fasterxml.jackson.databind.introspect.d annotatedGeo)
        {
        // start with annotations, if any
        com.fasterxml.jackson.databind.b_2 intr = getAnnotationIntrospector();
        // The annotation value is null when there is no introspector. It is still passed to k
        // along with the per-type override.
        com.fasterxml.jackson.annotation.p_2.a_2 format = (intr == null) ? null : intr.L(this, annotatedGeo);
        return com.fasterxml.jackson.annotation.p_2.a_2.k(format, findFormatOverride(baseType));
        }

    public final com.fasterxml.jackson.annotation.r_2.b_2 getDefaultInclusion()
        {
        return configOverrides.getDefaultInclusion();
        }

    /**
     * @param baseType     Type being handled
     * @param annotatedGeo Annotated entity to look annotations up on
     * @return value found through annotations, or null if there is no introspector
     */
    public final com.fasterxml.jackson.annotation.s_2.a_2 findTypeResolverOverride(Class baseType, com.fasterxml.jackson.databind.introspect.d annotatedGeo)
        {
        com.fasterxml.jackson.databind.b_2 intr = getAnnotationIntrospector();

        // No per-type override is consulted here. Only the annotation introspector is used.
        return (intr == null) ? null : intr.O(this, annotatedGeo);
        }

    /**
     * Returns the default visibility checker, with detection switched off for every
     * auto-detection feature that is disabled.
     */
    public final k0 getVisibilityChecker()
        {
        k0 vchecker = configOverrides.getDefaultVisibility();

        // maybe short-circuit, if no change from defaults:
        long flags = featureFlags;
        // Example: if AUTO_DETECT_GETTERS alone is off, the masked flags differ from the mask, and
        // only the getter detection is set to NONE below.
        long mask = AUTO_DETECT_MASK;
        if ((flags & mask) != mask)
            {
            if (!isEnabled(MapperFeature.AUTO_DETECT_FIELDS))
                {
                vchecker = vchecker.c(com.fasterxml.jackson.annotation.f_2.c_2.NONE);
                }
            if (!isEnabled(MapperFeature.AUTO_DETECT_GETTERS))
                {
                vchecker = vchecker.a(com.fasterxml.jackson.annotation.f_2.c_2.NONE);
                }
            if (!isEnabled(MapperFeature.AUTO_DETECT_IS_GETTERS))
                {
                vchecker = vchecker.j(com.fasterxml.jackson.annotation.f_2.c_2.NONE);
                }
            if (!isEnabled(MapperFeature.AUTO_DETECT_SETTERS))
                {
                vchecker = vchecker.l(com.fasterxml.jackson.annotation.f_2.c_2.NONE);
                }
            if (!isEnabled(MapperFeature.AUTO_DETECT_CREATORS))
                {
                vchecker = vchecker.g(com.fasterxml.jackson.annotation.f_2.c_2.NONE);
                }
            }
        return vchecker;
        }

    /**
     * Returns the fixed type information; will be null if none.
     */
    public final y_2 getCachedInfo()
        {
        return cachedInfo;
        }

    public final ConfigHandler getConfigHandler()
        {
        return configHandler;
        }

    /*
    /**********************************************************
    /* Extended API
    /**********************************************************
     */

    /**
     * Fluent factory method for constructing and returning new config instance
     * with specified features enabled.
     */
    public final MapperConfigBase withFeatures(MapperFeature... features)
        {
        // An empty argument list leaves the flags unchanged, so this is returned.
        long flags = featureFlags;
        for (MapperFeature f : features)
            {
            flags |= f.e();
            }
        // Returning this when nothing changed avoids building an identical config.
        if (flags == featureFlags)
            { // no change
            return this;
            }
        return withFeatureFlags(flags);
        }

    /**
     * Fluent factory method for constructing and returning new config instance
     * with specified features disabled.
     */
    public final MapperConfigBase withoutFeatures(MapperFeature... features)
        {
        long flags = featureFlags;
        for (MapperFeature f : features)
            {
            flags &= ~f.e();
            }
        if (flags == featureFlags)
            { // no change
            return this;
            }
        return withFeatureFlags(flags);
        }

    /**
     * Subclasses build a copy that differs only in the given flags, normally through the copy
     * constructor.
     */
    protected abstract MapperConfigBase withFeatureFlags(long newFlags);

    /*
    /**********************************************************
    /* Overrides of the base config
    /**********************************************************
     */

    @Override
    public final Class findMixInClass(Class cls)
        {
        return introspector.a(cls);
        }

    @Override
    public final ConfigOverride getConfigOverride(Class type)
        {
        ConfigOverride o = configOverrides.findOverride(type);
        // Never returns null; the shared empty override stands in for missing entries.
        return (o == null) ? defaultOverrides : o;
        }

    @Override
    public final com.fasterxml.jackson.annotation.r_2.b_2 getMergedInclusion(Class baseType, Class propertyType)
        {
        // The property type's include-as-property value is merged onto the base type's inclusion.
        // If the base type has none, the property value is returned on its own.
        com.fasterxml.jackson.annotation.r_2.b_2 propIncl = getConfigOverride(propertyType).getIncludeAsProperty();
        com.fasterxml.jackson.annotation.r_2.b_2 def = getPropertyInclusion(baseType);
        if (def == null)
            {
            return propIncl;
            }
        return def.m(propIncl);
        }

    @Override
    public Boolean getDefaultMergeable()
        {
        return configOverrides.getDefaultMergeable();
        }

    @Override
    public final com.fasterxml.jackson.annotation.k_2.d getDefaultFormat(Class baseType)
        {
        return configOverrides.findFormatDefaults(baseType);
        }

    @Override
    public final com.fasterxml.jackson.annotation.r_2.b_2 getPropertyInclusion(final Class baseType)
        {
        // getConfigOverride never returns null, so getInclusion is always safe to call here.
        com.fasterxml.jackson.annotation.r_2.b_2 mapped = getConfigOverride(baseType).getInclusion();
        // the global default, if any, is merged with the per-type value
        com.fasterxml.jackson.annotation.r_2.b_2 def = getDefaultInclusion();
        if (def == null)
            {
            return mapped;
            }
        // If there is no global default, the per-type value is returned as it is.
        return def.m(mapped);
        }

    @Override
    public final b0_2.a_2 getSetterInfo()
        {
        return configOverrides.getDefaultSetterInfo();
        }

    @Override
    public final k0 findVisibilityChecker(Class baseType, com.fasterxml.jackson.databind.introspect.d annotatedGeo)
        {
        // Ok: first, our baseline configuration
        k0 vchecker;

        // Types for which N is true start from o() and not from the configured defaults, so the
        // auto-detect features do not affect them.
        if (com.fasterxml.jackson.databind.util.h_2.N(baseType))
            {
            vchecker = k0.a_2.o();
            }
        else
            {
            vchecker = getVisibilityChecker();
            }

        // then annotation-based overrides
        com.fasterxml.jackson.databind.b_2 intr = getAnnotationIntrospector();
        if (intr != null)
            {
            // Each stage builds on the previous result: baseline first, then annotations, then the
            // per-type override last.
            vchecker = intr.e(annotatedGeo, vchecker);
            }

        // and per-type config overrides:
        ConfigOverride overrides = configOverrides.findOverride(baseType);
        if (overrides != null)
            {
            vchecker = vchecker.d(overrides.getVisibility());
            }
        return vchecker;
        }

    protected MapperConfigBase(MapperConfigBase src, long mapperFeatures)
        {
        // Every reference is shared with src, and only the mapper feature flags differ.
        super(src, mapperFeatures);
        introspector = src.introspector;
        configHandler = src.configHandler;
        typeResolver = src.typeResolver;
        cachedInfo = src.cachedInfo;

        _activeView = src._activeView;
        defaults = src.defaults;

        configOverrides = src.configOverrides;
        handlerFlags = src.handlerFlags;
        }
    }
