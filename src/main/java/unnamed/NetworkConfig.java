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

    public SerializeConfig securityConfig;

    public SerializerFeature[] browserSecureTypes;

    public SerializeFilter[] interceptors;

    public Feature[] plugins;

    public ParserConfig sessionConfig;

    public boolean enabled = true;

    public NetworkConfig() {
        this.charset = Charsets.UTF_8;
        this.securityConfig = SerializeConfig.getGlobalInstance();
        this.sessionConfig = ParserConfig.getGlobalInstance();
        this.browserSecureTypes = new SerializerFeature[]{SerializerFeature.BrowserSecure};
        this.interceptors = new SerializeFilter[0];
        this.plugins = new Feature[0];
    }
}
