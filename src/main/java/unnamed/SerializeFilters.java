/*
 * Holds per-serializer lists of fastjson filters and applies them along with the matching lists on
 * a SerializeConfig. addFilter sorts one filter into every list whose interface it implements.
 * Lists start null and are created by their getters, which also clear noFilters. That flag
 * therefore records whether any list was created, not whether any holds a filter. Each apply
 * method runs the config's filters before the instance's. Property and type checks stop at the
 * first rejection, while key and value filters chain, each receiving the previous result.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.AfterFilter;
import com.alibaba.fastjson.serializer.BeanContext;
import com.alibaba.fastjson.serializer.BeforeFilter;
import com.alibaba.fastjson.serializer.ContextValueFilter;
import com.alibaba.fastjson.serializer.LabelFilter;
import com.alibaba.fastjson.serializer.NameFilter;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SerializeFilters {
    /**
     * Each list stays null until its getter runs; the apply methods check for null, so they never
     * create lists themselves.
     */
    public List<BeforeFilter> beforeFilters = null;
    public List<AfterFilter> afterFilters = null;
    public List<ConditionEvaluator> propertyFilters = null;
    public List<ValueFilter> valueFilters = null;
    public List<NameFilter> nameFilters = null;
    public List<TypeFilter> typeFilters = null;
    public List<LabelFilter> labelFilters = null;
    public List<ContextValueFilter> beanFilters = null;
    /**
     * Becomes false as soon as any getter creates a list, even if nothing is then added to it.
     */
    public boolean noFilters = true;

    public void addFilter(SerializeFilter filter) {
        // A null filter is ignored. The checks are separate ifs, not else-ifs, so an object
        // implementing both NameFilter and ValueFilter lands in both lists and runs at both
        // stages.
        if (filter != null) {
            if (filter instanceof TypeFilter) {
                this.getTypeFilters().add((TypeFilter)filter);
            }

            if (filter instanceof NameFilter) {
                this.getNameFilters().add((NameFilter)filter);
            }

            if (filter instanceof ValueFilter) {
                this.getValueFilters().add((ValueFilter)filter);
            }

            if (filter instanceof ContextValueFilter) {
                this.getBeanFilters().add((ContextValueFilter)filter);
            }

            if (filter instanceof ConditionEvaluator) {
                this.getPropertyFilters().add((ConditionEvaluator)filter);
            }

            if (filter instanceof BeforeFilter) {
                this.getBeforeFilters().add((BeforeFilter)filter);
            }

            if (filter instanceof AfterFilter) {
                this.getAfterFilters().add((AfterFilter)filter);
            }

            if (filter instanceof LabelFilter) {
                this.getLabelFilters().add((LabelFilter)filter);
            }

        }
    }
    /**
     * Returns false at the first property filter that rejects. Instance filters are not consulted
     * once a config filter rejects, and with no filters the result is true.
     */
    public boolean applyPropertyFilters(SerializeConfig config, Object object, String key, Object value) {
        Iterator<ConditionEvaluator> it;
        ConditionEvaluator filter;
        // config must be non-null; only its list may be null.
        if (config.propertyFilters != null) {
            it = config.propertyFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                if (!filter.evaluate(object, key, value)) {
                    return false;
                }
            }
        }

        if (this.propertyFilters != null) {
            it = this.propertyFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                if (!filter.evaluate(object, key, value)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Works like applyPropertyFilters, but passes the config itself to each filter and no value.
     * The first false ends the check with false, and with no filters it returns true.
     */
    public boolean applyTypeFilters(SerializeConfig config, Object object, String key) {
        Iterator<TypeFilter> it;
        TypeFilter filter;
        if (config.typeFilters != null) {
            it = config.typeFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                if (!filter.apply(config, object, key)) {
                    return false;
                }
            }
        }

        if (this.typeFilters != null) {
            it = this.typeFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                if (!filter.apply(config, object, key)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Creates the list on first call and returns the live list, so callers such as addFilter add
     * to it directly; each getter below follows the same pattern.
     */
    public List<AfterFilter> getAfterFilters() {
        if (this.afterFilters == null) {
            this.afterFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.afterFilters;
    }

    public List<BeforeFilter> getBeforeFilters() {
        if (this.beforeFilters == null) {
            this.beforeFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.beforeFilters;
    }

    public List<ContextValueFilter> getBeanFilters() {
        if (this.beanFilters == null) {
            this.beanFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.beanFilters;
    }

    public List<LabelFilter> getLabelFilters() {
        if (this.labelFilters == null) {
            this.labelFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.labelFilters;
    }

    public List<NameFilter> getNameFilters() {
        if (this.nameFilters == null) {
            this.nameFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.nameFilters;
    }

    public List<ConditionEvaluator> getPropertyFilters() {
        if (this.propertyFilters == null) {
            this.propertyFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.propertyFilters;
    }

    public List<TypeFilter> getTypeFilters() {
        if (this.typeFilters == null) {
            this.typeFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.typeFilters;
    }

    public List<ValueFilter> getValueFilters() {
        if (this.valueFilters == null) {
            this.valueFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.valueFilters;
    }

    /**
     * Threads the key through every name filter, config ones first, so each filter sees the name
     * produced by the one before. For example, a config filter turning "id" into "ID" followed by
     * an instance filter adding "x_" yields "x_ID". With no filters the key comes back unchanged.
     */
    public String applyKeyFilters(SerializeConfig config, Object object, String key, Object value) {
        Iterator<NameFilter> it;
        NameFilter filter;
        if (config.nameFilters != null) {
            it = config.nameFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                key = filter.process(object, key, value);
            }
        }

        if (this.nameFilters != null) {
            it = this.nameFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                key = filter.process(object, key, value);
            }
        }

        return key;
    }

    /**
     * If WriteNonStringValueAsString is enabled in the config features, the features argument, or
     * the bean context's own features, Number and Boolean values become strings. Its format is
     * applied through DecimalFormat, so "0.00" turns 3.14159 into "3.14"; otherwise toString is
     * used.
     */
    public Object processValue(SerializeConfig config, BeanContext beanContext, Object object, String key, Object value, int features) {
        String str = null;
        // A null value skips conversion but still passes through every filter below.
        if (value != null) {
            if ((config.out.isEnabled(SerializerFeature.WriteNonStringValueAsString) || SerializerFeature.isEnabled(features, SerializerFeature.WriteNonStringValueAsString) || beanContext != null && (beanContext.getFeatures() & SerializerFeature.WriteNonStringValueAsString.mask) != 0)
                    && (value instanceof Number || value instanceof Boolean)) {
                // Only numbers use the bean context's format; a Boolean goes through toString,
                // giving "true" or "false".
                if (value instanceof Number && beanContext != null) {
                    str = beanContext.getFormat();
                }

                if (str != null) {

                    str = new DecimalFormat(str).format(value);
                } else {
                    str = value.toString();
                }


                value = str;
            } else if (beanContext != null && beanContext.isJsonDirect()) {

                // When the bean context marks the field as direct JSON, the value must be a
                // String. It is parsed, so the parsed structure is written rather than a quoted
                // string.
                value = JSON.parse(((String) value));

            }
        }
        // Filters run in this order: config value, instance value, config bean, instance
        // bean. Each one receives the previous result, and the string conversion above happens
        // before any of them.
        if (config.valueFilters != null) {
            // A filter may return null, and later filters then receive that null.
            for (ValueFilter filter : config.valueFilters) {
                value = filter.process(object, key, value);
            }
        }

        if (this.valueFilters != null) {
            for (ValueFilter filter : this.valueFilters) {
                value = filter.process(object, key, value);
            }
        }

        if (config.beanFilters != null) {
            for (ContextValueFilter filter : config.beanFilters) {
                value = filter.process(beanContext, object, key, value);
            }
        }

        if (this.beanFilters != null) {
            for (ContextValueFilter filter : this.beanFilters) {
                value = filter.process(beanContext, object, key, value);
            }
        }

        return value;
    }
}
