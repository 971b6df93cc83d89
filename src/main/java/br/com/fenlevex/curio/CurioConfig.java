/*
 * Holds the settings a CurioRequest needs to reach a Curio server, all stored as strings: host,
 * port, system code, an optional HTTP proxy URL, a channel and a timeout. The shorter constructors
 * chain to the six-argument one, which defaults the proxy to null, the channel to "" and the
 * timeout to "30000", the same number as Connection's default timeout.
 */
package br.com.fenlevex.curio;

public class CurioConfig {

    private String server,port,systemCode, httpProxy, channel, timeout;

    public CurioConfig(String server,String port,String systemCode){
        this(server,port,systemCode,null,"","30000");
    }

    public CurioConfig(String server,String port,String systemCode, String httpProxy){
        this(server,port,systemCode,httpProxy,"","30000");
    }

    public CurioConfig(String server,String port,String systemCode, String httpProxy, String channel){
        this(server,port,systemCode,httpProxy,channel,"30000");
    }

    public CurioConfig(String server,String port,String systemCode, String httpProxy, String channel, String timeout){
        this.server = server;
        this.port = port;
        this.systemCode = systemCode;
        // An empty proxy becomes null, so that a null check alone means "no proxy"; setHttpProxy
        // stores its argument without this normalization.
        this.httpProxy = httpProxy != null && !httpProxy.isEmpty()?httpProxy:null;
        this.channel = channel;
        this.timeout = timeout;
    }

    /**
     * Goes through the constructor, so the proxy is normalized again. All fields are Strings, so
     * changing the copy through its setters leaves the original untouched.
     */
    public CurioConfig copy(){
        return new CurioConfig(server,port,systemCode,httpProxy,channel,timeout);
    }

    public String getServer() {
        return server;
    }

    public String getPort() {
        return port;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public String getChannel() {
        return channel;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public void setHttpProxy(String httpProxy) {
        this.httpProxy = httpProxy;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}
