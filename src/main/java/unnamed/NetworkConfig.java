/*
 * Bundles fastjson settings: charset, serializer and parser configs, serializer features, filters
 * and parser features, plus an enabled flag that starts true.
 */
package unnamed;

import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

public class NetworkConfig {

    public Charset charset;

    public SerializeConfig serializeConfig;

    public SerializerFeature[] serializerFeatures;

    public SerializeFilter[] serializeFilters;

    public Feature[] features;

    public ParserConfig parserConfig;

    public boolean enabled = true;

    public NetworkConfig() {
        this.charset = Charsets.UTF_8;
        // Shares fastjson's global config instances rather than creating private ones.
        this.serializeConfig = SerializeConfig.getGlobalInstance();
        this.parserConfig = ParserConfig.getGlobalInstance();
        this.serializerFeatures = new SerializerFeature[]{SerializerFeature.BrowserSecure};
        // Zero-length arrays instead of null, so iterating them does nothing.
        this.serializeFilters = new SerializeFilter[0];
        this.features = new Feature[0];
    }
}
