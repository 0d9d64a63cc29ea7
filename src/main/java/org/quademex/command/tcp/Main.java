/*
 * Wires up and starts four network servers from a Properties object: a framed socket command
 * server, an HTTP server exposing the echo service over Hessian, a Flash policy server and a
 * proxy. start first registers the echo command with the shared MessageDispatcher and builds each
 * server with its address. Only after that does it start them in list order and return them, so
 * callers can read ports and shut them down. Each port and the bind host come from settings, with
 * a default when a property is absent.
 */
package org.quademex.command.tcp;

import com.thoughtworks.xstream.XStream;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.quademex.command.CommandConfig;
import org.quademex.command.MessageDispatcher;
import org.quademex.command.example.EchoRequest;
import org.quademex.command.example.EchoResponse;
import org.quademex.command.example.EchoService;
import org.quademex.command.example.EchoServiceImpl;
import org.quademex.command.tcp.flash.FlashSecurityServer;
import org.quademex.command.tcp.http.HttpHandler;
import org.quademex.command.tcp.http.HttpServer;
import org.quademex.command.tcp.http.HttpServerPipelineFactory;
import org.quademex.command.tcp.http.SimpleServletMappingHandler;
import org.quademex.command.tcp.http.handler.HessianHandler;
import org.quademex.command.tcp.io.SocketServer;
import org.quademex.command.tcp.io.SocketServerPipelineFactory;
import org.quademex.command.tcp.io.handler.JsonDecoder;
import org.quademex.command.tcp.io.handler.JsonEncoder;
import org.quademex.command.tcp.io.handler.XmlDecoder;
import org.quademex.command.tcp.io.handler.XmlEncoder;
import org.quademex.command.tcp.proxy.ProxyPipelineFactory;
import org.quademex.command.tcp.proxy.ProxyServer;
import org.quademex.command.tcp.support.ServerSupport;
import org.quademex.json.JsonEngine;

/**
 * 启动: 注册示例指令, 启动socket指令、http(hessian)、flash安全策略及代理服务器.
 * 配置为系统属性: socket.port, socket.codec (json|xml), socket.compress, socket.encrypt,
 * http.port, flash.port, proxy.port, proxy.remote (host:port), bind.host (默认所有地址).
 */
public class Main {

    public static void main(String[] args) {
        // Passes the live system properties, so settings given with -D on the command line reach
        // start.
        start(System.getProperties());
    }

    /**
     * @return 已启动的服务器: socket, http, flash, proxy
     */
    public static List<ServerSupport> start(Properties settings) {
        // One service instance backs both the socket echo command and the Hessian endpoint, so the
        // two behave the same.
        EchoService echoService = new EchoServiceImpl();
        // Command code ECHO maps to namespace "echo" and method "echo", which the dispatcher
        // resolves reflectively to EchoService.echo on this instance.
        MessageDispatcher.getInstance().register(FrameworkCommands.ECHO,
            new CommandConfig("echo", "echo", EchoRequest.class, EchoResponse.class), echoService);

        SocketServerPipelineFactory socketPipelineFactory;
        // Only the exact value xml selects the XStream codec; any other value, or none, falls back
        // to JSON.
        if ("xml".equals(settings.getProperty("socket.codec"))) {
            XStream xstream = new XStream();
            // The wildcard permission lets XStream handle types under org.quademex and its
            // subpackages. The same XStream instance serves both the decoder and the encoder.
            xstream.allowTypesByWildcard(new String[] {"org.quademex.**"});
            socketPipelineFactory = new SocketServerPipelineFactory(new XmlDecoder(xstream), new XmlEncoder(xstream));
        } else {
            JsonEngine jsonEngine = new JsonEngine();
            socketPipelineFactory = new SocketServerPipelineFactory(new JsonDecoder(jsonEngine), new JsonEncoder(jsonEngine));
        }
        // Boolean.parseBoolean returns true only for the text true, ignoring case, so a missing
        // property leaves compression and encryption off.
        socketPipelineFactory.setCompress(Boolean.parseBoolean(settings.getProperty("socket.compress")));
        socketPipelineFactory.setEncrypt(Boolean.parseBoolean(settings.getProperty("socket.encrypt")));
        SocketServer socketServer = new SocketServer(socketPipelineFactory);
        // This address is kept because its port also sets the proxy's default remote target.
        InetSocketAddress socketAddress = address(settings, "socket.port", 8888);
        socketServer.setSocketAddress(socketAddress);

        HessianHandler hessianHandler = new HessianHandler();
        hessianHandler.setService(echoService);
        hessianHandler.setServiceInterface(EchoService.class);
        hessianHandler.initialize();
        SimpleServletMappingHandler mappingHandler = new SimpleServletMappingHandler();
        // Only the path /echo is mapped to the Hessian handler; MainTest expects the root to
        // answer 200 and other paths 404.
        mappingHandler.setMappings(Collections.<String, HttpHandler>singletonMap("/echo", hessianHandler));
        HttpServer httpServer = new HttpServer(new HttpServerPipelineFactory(mappingHandler));
        // Defaults are 8888 for the socket server, 80 for HTTP, 843 for Flash and 9999 for the
        // proxy.
        httpServer.setSocketAddress(address(settings, "http.port", 80));

        FlashSecurityServer flashServer = new FlashSecurityServer();
        flashServer.setSocketAddress(address(settings, "flash.port", 843));

        // With no proxy.remote, the proxy forwards to localhost on the socket server's port; for
        // example, socket.port=7000 gives "localhost:7000". The value is split on every ':' and
        // only the first two pieces are used. A value with no colon makes remote[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] remote = settings.getProperty("proxy.remote", "localhost:" + socketAddress.getPort()).split(":");
        ProxyServer proxyServer = new ProxyServer(
            new ProxyPipelineFactory(new InetSocketAddress(remote[0], Integer.parseInt(remote[1]))));
        proxyServer.setSocketAddress(address(settings, "proxy.port", 9999));

        List<ServerSupport> servers = Arrays.asList(socketServer, httpServer, flashServer, proxyServer);
        // Servers start in list order. If one start throws, the later servers are not started and
        // the ones already started keep running.
        for (ServerSupport server : servers) {
            server.start();
        }
        return servers;
    }

    private static InetSocketAddress address(Properties settings, String portName, int defaultPort) {
        int port = Integer.parseInt(settings.getProperty(portName, String.valueOf(defaultPort)));
        String host = settings.getProperty("bind.host");
        return host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
    }
}
