/*
 * Reads the enforcement point's XML configuration from the classpath and turns it into runtime
 * objects. Instances come only from the static load methods. The constructor resolves a directory
 * and file name and parses the file once. It hands the same DOM to AuthenticationModule,
 * loadExceptionHandler and loadInterceptorChain, then reads the protected service endpoint, its
 * type and the binding parameters by XPath. Both static loaders build their objects reflectively
 * from factory class names in the document, so they also work on any other configuration node. The
 * class has no setters; afterwards it is only read through its getters.
 */
package org.n52.security.service.enforcement;

import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.n52.security.service.common.loginmodule.AuthenticationModule;
import org.n52.security.service.enforcement.exception.ExceptionHandler;
import org.n52.security.service.enforcement.exception.ExceptionHandlerFactory;
import org.n52.security.service.enforcement.interceptor.Interceptor;
import org.n52.security.service.enforcement.interceptor.InterceptorChain;
import org.n52.security.service.enforcement.interceptor.InterceptorException;
import org.n52.security.service.enforcement.interceptor.InterceptorFactory;
import org.n52.security.service.enforcement.pdp.PDPProxy;
import org.n52.security.service.enforcement.pdp.PDPProxyFactory;
import org.n52.security.util.XMLUtils;
import org.n52.security.util.XPathHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds everything the enforcement servlet needs after start-up; the constructors are private, so
 * callers must use load.
 */
public class PolicyEnforcementServiceConfiguration {
    
    private static Logger sLogger = Logger.getLogger(PolicyEnforcementServiceConfiguration.class);
    
    /**
     * Defaults used when the caller passes a null or empty directory or file name.
     */
    private static final String sDefaultConfigFilePath     = "/conf/pes";
    private static final String sDefaultConfigFileName     = "pesConfig.xml";
    /**
     * The capabilities document is always looked up under this fixed name in the configuration
     * directory, whatever configuration file name was chosen.
     */
    private static final String sDefaultCapabilitiesFileName
                                                            = "WSSv1_1_01Capabilities.xml";
    
    /**
     * Resolved values after defaulting; getCapabilitiesURL reuses the directory.
     */
    private String mConfigFilePath;
    private String mConfigFileName;
    
    XPathHelper mConfigXPathHelper;
    
    private ExceptionHandler mExceptionHandler;
    private InterceptorChain mInterceptorChain;
    private AuthenticationModule mAuthenticationModule;
    
    /**
     * Text of SecuredService/ServiceEndpoint and its serviceType attribute, read once at
     * construction.
     */
    private String mProtectedServiceURL;
    private String mProtectedServiceType;
    /**
     * Parameter name to value map from the Binding element's ParameterList, served by
     * getBindingParameter.
     */
    private Map mBindingParams;

    /**
     * Not called by load; it simply applies both defaults.
     */
    private PolicyEnforcementServiceConfiguration() throws Exception {
        this(sDefaultConfigFilePath, sDefaultConfigFileName);
    }
    
    private PolicyEnforcementServiceConfiguration(String pConfigFilePath, String pConfigFileName) 
                                                                            throws Exception {
        
        // Null and the empty string are treated alike and fall back to the default, so load(path)
        // with a null name still finds the default file.
        if (pConfigFilePath == null || pConfigFilePath.equals("")) {
            sLogger.debug("Configuration file path is undefined. " +
                    "Setting to default path " + sDefaultConfigFilePath);
            mConfigFilePath = sDefaultConfigFilePath;            
        } else {
            mConfigFilePath = pConfigFilePath;
        }
        
        if (pConfigFileName == null || pConfigFileName.equals("")) {
            sLogger.debug("Configuration file name is undefined. " +
                    "Setting to default name " + sDefaultConfigFileName);
            mConfigFileName = sDefaultConfigFileName;
        } else {
            mConfigFileName = pConfigFileName;
        }
        
        // With the defaults this gives "/conf/pes/pesConfig.xml". The leading slash makes
        // Class.getResourceAsStream resolve it from the classpath root rather than relative to
        // this class's package.
        String lCompositePath = mConfigFilePath + "/" + mConfigFileName;
        sLogger.info("Loading Policy Enforcement Service configuration from " + lCompositePath 
                + " ...");
        InputStream lConfigFileStream = 
            this.getClass().getResourceAsStream(lCompositePath);
        Document lConfigFileDoc = 
            XMLUtils.getDocumentBuilder().parse(lConfigFileStream);
        
        // The three components are built in this order from the same document. Any exception
        // propagates out of the constructor, so no partly configured object is returned.
        mAuthenticationModule = new AuthenticationModule(lConfigFileDoc);
        mExceptionHandler = loadExceptionHandler(lConfigFileDoc);
        mInterceptorChain = loadInterceptorChain(lConfigFileDoc);       
        
        XPathHelper lConfigXPathHelper = new XPathHelper(lConfigFileDoc);
        
        this.mProtectedServiceURL =
            lConfigXPathHelper.querySimpleXPath(
                    "/EnforcementPointConfig/SecuredService/ServiceEndpoint/text()");
        
        this.mProtectedServiceType =
            lConfigXPathHelper.querySimpleXPath(
                    "/EnforcementPointConfig/SecuredService/@serviceType");
        
        this.mBindingParams =
            XMLUtils.getParameters(
                lConfigXPathHelper.queryXPath(
                    "/EnforcementPointConfig/Binding/ParameterList/Parameter"));
    }
    
    /**
     * Uses the default configuration file name inside the given directory.
     */
    public static PolicyEnforcementServiceConfiguration load(String pConfigFilePath) 
                                                                throws Exception {
        return new PolicyEnforcementServiceConfiguration(pConfigFilePath, null);    
    }
    
    public static PolicyEnforcementServiceConfiguration load(String pConfigFilePath, 
                                                                String pConfigFileName) 
                                                                throws Exception {
        return new PolicyEnforcementServiceConfiguration(pConfigFilePath, pConfigFileName);
    }
       
    /**
     * Resolves the factory class named by the ExceptionHandler's factoryClass attribute, creates
     * it through its public no-argument constructor and lets it build the handler from the id and
     * parameter map. The leading // matches the element at any depth below the given node.
     */
    public static ExceptionHandler loadExceptionHandler(Node pConfigNode) 
                                                        throws Exception {
        XPathHelper lConfigXPathHelper = new XPathHelper(pConfigNode);
        String lExcHandlerClassName = 
            lConfigXPathHelper.querySimpleXPath(
                "//ExceptionHandler/@factoryClass");
        String lExcHandlerId =      
            lConfigXPathHelper.querySimpleXPath(
                "//ExceptionHandler/@id");
        
        Map lExcHandlerProps =
            XMLUtils.getParameters(
                lConfigXPathHelper.queryXPath("//ExceptionHandler/ParameterList/Parameter"));
                                                        
        // A missing or empty factory class name is rejected before any reflection is attempted.
        if (lExcHandlerClassName == null || lExcHandlerClassName.equals("")) {
            throw new InterceptorException("Missing ExceptionHandler class name in config file");
        } else {
            Class lExceptionHandlerFactoryClass = 
                Class.forName(lExcHandlerClassName);
            ExceptionHandlerFactory lExceptionHandlerFactory = 
                (ExceptionHandlerFactory) lExceptionHandlerFactoryClass.newInstance();
            return lExceptionHandlerFactory.create(lExcHandlerProps, lExcHandlerId);
        }        
    }
    
    public ExceptionHandler getExceptionHandler() {
        return mExceptionHandler;
    }
    
    /**
     * Builds one interceptor per Interceptor element. Each is created by its own reflectively
     * loaded factory and added to the chain in loop order, so the chain order follows the position
     * counter.
     */
    public static InterceptorChain loadInterceptorChain(Node pConfigNode) 
                                                            throws Exception {
        
        InterceptorChain lChain = new InterceptorChain();
        
        XPathHelper lConfigXPathHelper = new XPathHelper(pConfigNode);        
        NodeList interceptors = 
            lConfigXPathHelper.queryXPath("//Interceptor/.");        
        
        // XPath positions are 1-based
        for (int i = 1; i < interceptors.getLength() + 1; i++) {
            
            Interceptor lIC = null;
            PDPProxy lPDPProxy = null;            
        
            // The counter is reused as an XPath position predicate on //Interceptor to read that
            // element's factory class, id and parameters.
            String lICFactoryClassName = lConfigXPathHelper.querySimpleXPath("//Interceptor[" + i + "]/@factoryClass");
            String lICId = lConfigXPathHelper.querySimpleXPath("//Interceptor[" + i + "]/@id");
            Map lICProps = XMLUtils.getParameters(
                    lConfigXPathHelper.queryXPath("//Interceptor[" + i + "]/ParameterList/Parameter")); 
            
            
            // The PDP child is optional: without a factory class name lPDPProxy stays null and the
            // interceptor factory receives null.
            String lPDPFactoryClassName = lConfigXPathHelper.querySimpleXPath("//Interceptor[" + i + "]/PDP/@factoryClass");
            
            
            if (lPDPFactoryClassName != null && !lPDPFactoryClassName.equals("")) {
                                      
                String lPDPId = lConfigXPathHelper.querySimpleXPath("//Interceptor[" + i + "]/PDP/@id");      
                Map lPDPProps = XMLUtils.getParameters(
                        lConfigXPathHelper.queryXPath("//Interceptor[" + i + "]/PDP/ParameterList/Parameter"));           
                
                // The PDP factory, like every factory here, must be a public class with a public
                // no-argument constructor, because newInstance is used.
                Class lPDPFactoryClass = 
                    Class.forName(lPDPFactoryClassName);
                PDPProxyFactory lPDPFactory = (PDPProxyFactory) lPDPFactoryClass.newInstance();
                lPDPProxy = lPDPFactory.create(lPDPProps, lPDPId);
                
            }
            
            // A missing interceptor factory class name aborts the whole chain with
            // InterceptorException; interceptors built for earlier positions are discarded with
            // the local chain.
            if (lICFactoryClassName == null) {
                throw new InterceptorException("InterceptorFactory class name missing."); 
            } else {            
                Class lICFactoryClass = 
                    Class.forName(lICFactoryClassName);
                InterceptorFactory lICFactory = 
                   (InterceptorFactory) lICFactoryClass.newInstance();
                lIC = lICFactory.create(lICProps, lICId, lPDPProxy);
                lChain.addInterceptor(lIC);
            }                
        }
        
       
        return lChain;
    }
    
    public InterceptorChain getInterceptorChain() {
        return mInterceptorChain;
    }        
    
    public AuthenticationModule getAuthenticationModule() {
        return mAuthenticationModule;
    }
    
    /**
     * Resolves the fixed capabilities file next to the configuration file on the classpath and
     * returns its URL as a string.
     */
    public String getCapabilitiesURL() {
        return this.getClass().getResource(
                mConfigFilePath + "/" + sDefaultCapabilitiesFileName).toExternalForm();
    }        
    
    public String getProtectedServiceURL() {
        return mProtectedServiceURL;
    }
    
    public String getProtectedServiceType() {
        return mProtectedServiceType;
    }
    
    /**
     * Returns null for an unknown name; values are cast to String, so the map is expected to hold
     * strings.
     */
    public String getBindingParameter(String pParamName) {
        return (String) mBindingParams.get(pParamName);
    }

}
