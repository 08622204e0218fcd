package unnamed;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each filter list starts null and is created on first access. Every apply method runs the
 * config's filters first and this instance's filters after them.
 */
public abstract class SerializeFilters {
    public List<NameFilter> nameFilters = null;
    public List<LabelFilter> labelFilters = null;
    public List<ConditionEvaluator> valueFilters = null;
    public List<PropertyFilter> propertyFilters = null;
    public List<KeyFilter> keyFilters = null;
    public List<TypeFilter> typeFilters = null;
    public List<TextValueSet> pathFilters = null;
    public List<BeanFilter> beanFilters = null;
    /**
     * Calling any list getter clears this flag, even if nothing is then added to the list.
     */
    public boolean noFilters = true;

    /**
     * Null is ignored. A filter that implements several filter types is added to every matching
     * list.
     */
    public void addFilter(ProtoList filter) {
        if (filter != null) {
            if (filter instanceof TypeFilter) {
                this.getTypeFilters().add((TypeFilter)filter);
            }

            if (filter instanceof KeyFilter) {
                this.getKeyFilters().add((KeyFilter)filter);
            }

            if (filter instanceof PropertyFilter) {
                this.getPropertyFilters().add((PropertyFilter)filter);
            }

            if (filter instanceof BeanFilter) {
                this.getBeanFilters().add((BeanFilter)filter);
            }

            if (filter instanceof ConditionEvaluator) {
                this.getValueFilters().add((ConditionEvaluator)filter);
            }

            if (filter instanceof NameFilter) {
                this.getNameFilters().add((NameFilter)filter);
            }

            if (filter instanceof LabelFilter) {
                this.getLabelFilters().add((LabelFilter)filter);
            }

            if (filter instanceof TextValueSet) {
                this.getPathFilters().add((TextValueSet)filter);
            }

        }
    }
    /**
     * Returns false at the first value filter that rejects. Instance filters are not consulted
     * once a config filter rejects, and with no filters the result is true.
     */
    public boolean applyPropertyFilters(SerializeConfig config, Object object, String key, Object value) {
        Iterator<ConditionEvaluator> it;
        ConditionEvaluator filter;
        if (config.valueFilters != null) {
            it = config.valueFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                if (!filter.evaluate(object, key, value)) {
                    return false;
                }
            }
        }

        if (this.valueFilters != null) {
            it = this.valueFilters.iterator();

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
     * Same rule with type filters: the first rejection wins, config filters run first, and with no
     * filters the result is true.
     */
    public boolean applyNameFilters(SerializeConfig config, Object object, String key) {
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

    public List<BeanFilter> getBeanFilters() {
        if (this.beanFilters == null) {
            this.beanFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.beanFilters;
    }

    public List<TextValueSet> getPathFilters() {
        if (this.pathFilters == null) {
            this.pathFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.pathFilters;
    }

    public List<KeyFilter> getKeyFilters() {
        if (this.keyFilters == null) {
            this.keyFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.keyFilters;
    }

    public List<ConditionEvaluator> getValueFilters() {
        if (this.valueFilters == null) {
            this.valueFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.valueFilters;
    }

    public List<TypeFilter> getTypeFilters() {
        if (this.typeFilters == null) {
            this.typeFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.typeFilters;
    }

    public List<PropertyFilter> getPropertyFilters() {
        if (this.propertyFilters == null) {
            this.propertyFilters = new ArrayList<>();
            this.noFilters = false;
        }

        return this.propertyFilters;
    }

    /**
     * The key is passed through each filter in turn, each one seeing the previous result. With no
     * filters the key comes back unchanged.
     */
    public String applyKeyFilters(SerializeConfig config, Object object, String key, Object value) {
        Iterator<KeyFilter> it;
        KeyFilter filter;
        if (config.keyFilters != null) {
            it = config.keyFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                key = filter.process(object, key, value);
            }
        }

        if (this.keyFilters != null) {
            it = this.keyFilters.iterator();

            while(it.hasNext()) {
                filter = it.next();
                key = filter.process(object, key, value);
            }
        }

        return key;
    }

    /**
     * If WriteNonStringValueAsString is enabled in the config features, the features argument, or
     * the writer's own features, Number and Boolean values become strings. A writer format is
     * applied through DecimalFormat, so "0.00" turns 3.14159 into "3.14"; otherwise toString is
     * used.
     */
    public Object processValue(SerializeConfig config, SerializeWriter writer, Object object, String key, Object value, int features) {
        String str = null;
        if (value != null) {
            if ((SecurityMode.isEnabled(config.out.features, features, SecurityMode.WriteNonStringValueAsString) || writer != null && (writer.getFeatures() & SecurityMode.WriteNonStringValueAsString.mask) != 0)
                    && (value instanceof Number || value instanceof Boolean)) {
                if (value instanceof Number && writer != null) {
                    str = writer.getFormat();
                }

                if (str != null) {

                    str = new DecimalFormat(str).format(value);
                } else {
                    str = value.toString();
                }


                value = str;
            } else if (writer != null && writer.isJsonDirect()) {

                value = JsonUtils.parse(((String) value));

            }
        }
        // Filters run in this order: config property, instance property, config bean, instance
        // bean. Each one receives the previous result, and the string conversion above happens
        // before any of them.
        if (config.propertyFilters != null) {
            for (PropertyFilter filter : config.propertyFilters) {
                value = filter.process(object, key, value);
            }
        }

        if (this.propertyFilters != null) {
            for (PropertyFilter filter : this.propertyFilters) {
                value = filter.process(object, key, value);
            }
        }

        if (config.beanFilters != null) {
            for (BeanFilter filter : config.beanFilters) {
                value = filter.process(writer, object, key, value);
            }
        }

        if (this.beanFilters != null) {
            for (BeanFilter filter : this.beanFilters) {
                value = filter.process(writer, object, key, value);
            }
        }

        return value;
    }
}
