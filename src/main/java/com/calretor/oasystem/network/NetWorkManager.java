/*
 * Sends one SOAP 1.1 request per call over HTTP with kSOAP2 and returns the first property of the
 * response. It returns null when the call fails with an I/O or XML parse error. A single shared
 * instance is created lazily by getInstance, and creating it also obtains the NetworkProcessor
 * pool. Request parameters come from a String map and are added in that map's iteration order.
 */
package com.calretor.oasystem.network;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class NetWorkManager {

    /**
     * Namespace of every request's SOAP body element. httpAccess uses this copy, not
     * Url.SERVICE_NS.
     */
    static final String SERVICE_NS = "http://ws.apache.org/axis2";// 服务的命名空间

    private static NetworkProcessor networkProcessor;
    private static NetWorkManager netWorkManager;

    private NetWorkManager() {
        networkProcessor = NetworkProcessor.getImageProcessor();
    }

    /**
     * Declared synchronized, so concurrent first calls build only one instance.
     */
    public static synchronized NetWorkManager getInstance() {
        if (netWorkManager == null) {
            netWorkManager = new NetWorkManager();
        }
        return netWorkManager;
    }

    public Object httpAccess(String webURL, String webMethod,
                             Map<String, String> propertyMap) {
        Object obj = null;
        // 设置了系统属性 oa.server 时，用它替换地址的协议、主机和端口
        String server = System.getProperty("oa.server");
        if (server != null) {
            webURL = server + webURL.substring(webURL.indexOf('/', webURL.indexOf("//") + 2));
        }
        // 1.创建SoapSerializationEnvelop 对象，同时指定Soap 版本
        SoapSerializationEnvelope envelop = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        // 2.创建SoapObject 对象
        SoapObject soapObject = new SoapObject(SERVICE_NS, webMethod);// 服务的命名空间和调用的接口方法名称

        // 3.向SoapObject 中添加调用的参数
        if (propertyMap != null) {
            // A null map sends no parameters. Otherwise the parameter order follows the map's
            // iterator, which a HashMap leaves unspecified.
            Set<String> mapSet = propertyMap.keySet();
            Iterator<String> itor = mapSet.iterator();
            while (itor.hasNext()) {
                String key = itor.next();
                soapObject.addProperty(key, propertyMap.get(key));
            }
        }

        // 4.将SoapObject 对象设置为SoapSerializationEnvelop 对象的出入SOAP
        // 包，通过SoapSerializationEnvelop 方法
        envelop.bodyOut = soapObject;

        // Tells kSOAP2 the service is .NET-style, which changes how the request body is written.
        envelop.dotNet = true;// 设置是否调用的是.Net开发的j接口
        // 5.创建HttpTransportSE 对象，传递参数WSDL 地址
        // 超时配置为30秒
        HttpTransportSE ht = new HttpTransportSE(webURL, 30 * 1000);

        //可以查看发出的请求
        ht.debug = true;
        // The call sends a null SOAPAction. The 30 * 1000 timeout passed to HttpTransportSE is in
        // milliseconds, so 30 seconds.
        try {
            // 6.调用WebService
            ht.call(null, envelop);

            // 7.通过bodyIn 获得服务器返回的结果的SoapObject
            SoapObject object = (SoapObject) envelop.bodyIn;

            // 8.处理结果SoapObject 对象中获得属性的值。
            System.out.println(object.toString());
            // Only the first child of the response body is returned; any further properties are
            // not.
            obj = object.getProperty(0);
        } catch (IOException e) {
            // Errors are printed and not rethrown, so obj stays null and callers see null for a
            // failed call.
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return obj;
    }

}
