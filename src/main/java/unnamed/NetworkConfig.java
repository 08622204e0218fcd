package unnamed;

import java.nio.charset.Charset;

public class NetworkConfig {

    public Charset charset;

    public ProtocolConfig securityConfig;

    public SecurityMode[] browserSecureTypes;

    public ProtoList[] interceptors;

    public Plugin[] plugins;

    public SessionConfig sessionConfig;

    public boolean enabled = true;

    public NetworkConfig() {
        this.charset = Charsets.UTF_8;
        this.securityConfig = ProtocolConfig.getDefault();
        this.sessionConfig = SessionConfig.getDefault();
        this.browserSecureTypes = new SecurityMode[]{SecurityMode.BrowserSecure};
        this.interceptors = new ProtoList[0];
        this.plugins = new Plugin[0];
    }
}
