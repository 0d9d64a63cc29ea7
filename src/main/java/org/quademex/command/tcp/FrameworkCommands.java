package org.quademex.command.tcp;

/**
 * Contains all of the ints indicating the commands for the App.
 *
 */
public interface FrameworkCommands {

    /**
     * Framework command ids; keep each value distinct from the others.
     */
    public final static int SECURITY_KEY = 100000;

    //代理相关
    static final int PROXY_SOURCE_IP = 110000;

    //示例: EchoService.echo
    static final int ECHO = 1;

}
