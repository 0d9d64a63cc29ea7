/*
 * Serves Hessian remote calls over HTTP. invoke reads a POST body as a Hessian call, runs it
 * through a HessianSkeleton on the configured service, and returns the encoded reply as a 200
 * response. setService and setServiceInterface must be called, then initialize, which checks them
 * and builds the skeleton before any request arrives. The default serializer factory limits which
 * types may be deserialized to ones tied to the service interface's package.
 */
package org.quademex.command.tcp.http.handler;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;

import java.io.IOException;
import java.io.InputStream;

import org.quademex.command.tcp.http.HttpHandler;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.springframework.beans.factory.BeanInitializationException;

/**
 * Hessian响应handler.
 *
 */
public class HessianHandler implements HttpHandler {

    /**
     * Type rule: arrays are unwrapped to their element type. Primitives, java.* classes, classes
     * in the service interface's package or its subpackages, and types with no deserializer then
     * pass; anything else is rejected. For example, with the interface in com.a.api, an array of
     * com.a.api.Dto passes and com.b.X throws. The rule reads serviceInterface, so that field must
     * be set.
     */
    private SerializerFactory serializerFactory = new SerializerFactory() {
        // 只反序列化java基础类型及服务接口所在包中的类型
        @Override
        public Deserializer getDeserializer(String type) throws HessianProtocolException {
            Deserializer deserializer = super.getDeserializer(type);
            Class<?> cl = deserializer == null ? null : deserializer.getType();
            while (cl != null && cl.isArray()) {
                cl = cl.getComponentType();
            }
            if (cl != null && !cl.isPrimitive() && !cl.getName().startsWith("java.")
                && !cl.getName().startsWith(serviceInterface.getPackageName() + ".")) {
                throw new HessianProtocolException("type not allowed: " + type);
            }
            return deserializer;
        }
    };

    private HessianSkeleton skeleton;

    private Object service;

    private Class serviceInterface;

    @Override
    public HttpResponse invoke(HttpRequest request) throws Exception {
        // Only POST carries a call body. Any other method gets 400 without the content being read.
        if (!HttpMethod.POST.equals(request.getMethod())) {
            return new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST);
        }

        InputStream isToUse = new ChannelBufferInputStream(request.getContent());
        ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(2048);
        ChannelBufferOutputStream stream = new ChannelBufferOutputStream(buffer);

        Hessian2Input in = new Hessian2Input(isToUse);
        AbstractHessianOutput out;

        if (this.serializerFactory != null) {
            in.setSerializerFactory(this.serializerFactory);
        }

        // The call must start with 'c' followed by major and minor version bytes. The major
        // version picks the reply format: 'c' 2 0 gets a Hessian 2 writer and 'c' 1 0 gets the
        // older one. The minor byte is read only to move past it before the skeleton reads the
        // rest.
        int code = in.read();

        if (code != 'c') {
            throw new IOException("expected 'c' in hessian input at " + code);
        }

        int major = in.read();
        // 跳过minor版本号
        in.read();

        if (major >= 2) {
            out = new Hessian2Output(stream);
        } else {
            out = new HessianOutput(stream);
        }

        if (this.serializerFactory != null) {
            out.setSerializerFactory(this.serializerFactory);
        }

        // An exception from the call propagates after the streams are closed, and the mapping
        // handler turns it into a 500.
        try {
            skeleton.invoke(in, out);
        } finally {
            try {
                in.close();
                isToUse.close();
            } catch (IOException e) {
                // ignore
            }

            try {
                out.close();
                stream.close();
            } catch (IOException ex) {
                // ignore
            }
        }

        // The output is closed before the length is taken, so writerIndex counts every byte
        // written to the buffer for the reply.
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.setContent(buffer);
        HttpHeaders.setContentLength(response, buffer.writerIndex());
        return response;
    }

    /**
     * Must run after both setters and before the first request, since invoke uses the skeleton
     * built here. Any failure while building it is wrapped as a BeanInitializationException.
     */
    public void initialize() {
        checkConfigure();

        try {
            this.skeleton = new HessianSkeleton(service, serviceInterface);
        } catch (Throwable ex) {
            throw new BeanInitializationException("Hessian skeleton initialization failed", ex);
        }
    }

    protected void checkConfigure() {
        if (service == null) {
            throw new IllegalArgumentException("Property 'service' is required");
        }
        if (serviceInterface == null) {
            throw new IllegalArgumentException("Property 'serviceInterface' is required");
        }
        if (service instanceof String) {
            throw new IllegalArgumentException("Service [" + service + "] is a String " +
                "rather than an actual service reference: Have you accidentally specified " +
                "the service bean name as value instead of as reference?");
        }
        if (!serviceInterface.isInstance(service)) {
            throw new IllegalArgumentException("Service interface [" + serviceInterface.getName() +
                "] needs to be implemented by service [" + service +
                "] of class [" + service.getClass().getName() + "]");
        }
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    /**
     * A replacement takes the place of the type-restricting factory. Passing null makes invoke
     * leave Hessian's own default factory on the streams.
     */
    public void setSerializerFactory(SerializerFactory serializerFactory) {
        this.serializerFactory = serializerFactory;
    }

    public void setService(Object service) {
        this.service = service;
    }

    public void setServiceInterface(Class serviceInterface) {
        this.serviceInterface = serviceInterface;
    }
}
