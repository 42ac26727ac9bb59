/*
 * Wraps a SOAP RPC service reached over HTTP(S) through the Apache SOAP client. Every public
 * operation packs its arguments into parallel name and value arrays and funnels them through
 * invocaServicio, which sets the JVM trust store, applies optional proxy settings and returns the
 * raw return value. Document operations pass XML text to or from documentWrapper. Listing
 * operations inflate a compressed byte payload with descomprimeDato, parse it and flatten each
 * item of the "Registros" container into a Hashtable. Listing and validation calls catch
 * exceptions and signal failure with marker values ("error", "-1", 2). Proxy and trust-store
 * settings are instance fields read on each call, so they must be set before the call they should
 * affect.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

import sms.util.Util;

public class ServidorSOAP {

    /**
     * Proxy credentials and address. invocaServicio reads them only when useProxy is true, and the
     * setters refuse to assign them otherwise.
     */
    private String          proxyUserName = null;
    private String          proxyPassword = null;
    private String          proxyHost     = null;
    private String          proxyPort     = null;
    /**
     * Endpoint URL with Util.getServiceName() already appended by the constructor. It is used both
     * for the request and in error messages.
     */
    private String          strUrl        = null;
    /**
     * Fixed at construction. It gates the proxy setters and decides whether invocaServicio applies
     * any proxy setting.
     */
    private boolean         useProxy      = false;
    /**
     * Optional trust-store path and password. When null or blank, invocaServicio falls back to a
     * cacerts file under the application's conf/security folder and a built-in password.
     */
    private String          trustStore    = null;
    private String          trustStorePassword= null;
    
    
    /**
     * Rejects a null base URL before any field is assigned. The service name is concatenated with
     * no separator added, so any slash between them must come from one of the two strings.
     */
    public ServidorSOAP(String  strUrl, boolean usesProxy)throws Exception{
        if (strUrl!=null){
            this.strUrl   =strUrl + Util.getServiceName();
            this.useProxy = usesProxy;
        }
        else
           throw new Exception("Par\u00c3\u00a1metro strUrl no puede ser nulo");
    }
    /**
     * Only stores the values. They take effect at the next invocaServicio call as JVM-wide
     * javax.net.ssl system properties, which reach every other TLS connection in the process as
     * well.
     */
    public void setTrustStore(String trustStore, String trustStorePassword){
    	this.trustStore = trustStore;
    	this.trustStorePassword = trustStorePassword;
    }
    
    /**
     * Queries a document's queue status by its type code and its "numero-referencia" attribute,
     * then parses the returned XML string into a documentWrapper. Transport and fault errors
     * propagate from invocaServicio unchanged.
     */
    public documentWrapper consultaDocumento(Documento  Doc, String user, String pwd)throws Exception{
        String []        nombreParametros=  {"DocType", "Reference","User", "Pwd"  	 };
        // Value order must match nombreParametros position by position, because invocaServicio
        // pairs the two arrays by index.
        String []        valorParametros =  {Doc.getTipoDocumento().getCodigo(), Doc.getDocXML().getAttribute("numero-referencia"), user, pwd};
        String ret = (String) this.invocaServicio("getDocQueueStatus", nombreParametros, valorParametros);
        return  new documentWrapper(ret);
    }

    
    /**
     * Uploads the document's data-only XML together with its reference. The service's return value
     * is discarded, so success means only that no exception was thrown.
     */
    public void enviaDocumento(Documento d, String user, String pwd)throws Exception{
        String     marca="";
        // Chooses the key attribute: a "GR" document is identified by "numero-guia", every other
        // type by "numero-referencia".
        if (!d.getDocXML().getDocType().equals("GR"))
            marca = "numero-referencia";
        else
            marca = "numero-guia";

        String []                  nombreParametros=  {"login","clave", "numeroReferencia", "xml"};
        // Sends toXMLOnlyData rather than the full document text, so only the data portion of the
        // XML reaches the server.
        String []                	valorParametros =  {user, pwd, d.getDocXML().getAttribute(marca),d.getDocXML().toXMLOnlyData()};
        this.invocaServicio("enviaDocumento", nombreParametros, valorParametros);
        
    }
    
    /**
     * Downloads the server's current version of a document by its server-side id. Before returning
     * it, the method checks that the reply has the same document type as the local one.
     */
    public documentWrapper getXMLDocumento( String user, String pwd, Documento d)throws Exception{
        String []               nombreParametros=  {"login","clave", "Id"};
        // The server id must already be stored on the local document; without it no request is
        // made.
        Long id  = d.getDocXML().getLongAttribute("id-documento-servidor");
        if (id==null)
           throw new Exception("El documento no tiene el atributo id-documento-servidor. No se puede descargar una nueva versi\u00c3\u00b3n desde el servidor");
        String []               valorParametros =  {user, pwd, id.toString()};
        try{
	        String ret  = (String)  this.invocaServicio("getXMLDocumento", nombreParametros, valorParametros);
	        documentWrapper r =  new documentWrapper(ret);
	        // On a type mismatch, the reply's "Mensaje" attribute becomes the exception text. Only
	        // the server side of the comparison is trimmed.
	        if (!r.getDocType().trim().equals(d.getDocXML().getDocType()))
	        	throw new Exception(r.getAttribute("Mensaje"));
	        return r;
        }
        catch (Exception E){
        	E.printStackTrace();
        	// Every failure, including the type mismatch raised just above, is caught here and
        	// rewrapped. Callers therefore always see this message prefix followed by the original
        	// message.
        	throw new Exception("No se puede descargar una nueva versi\u00c3\u00b3n del documento desde el servidor.\nEl error retornado es: "+E.getMessage()); 
        }
    }
    
	// @return valid = 0 (Usuario y/o Password inválido)
	// valid = 1 (Usuario y Password válido)
	// valid = 2 (Error en la ejecución del servicio)
	// valid = 3 (El código de Operador no está vigente)
	public int isUserValido(String user, String pwd)
	{
		// Starts at 0, so any reply other than the two recognized strings reports invalid
		// credentials.
		int valid = 0;
		String retValue = "false";
		String []        nmParam   =  {"user","pwd"};
    	String []        valParam  =  {user,pwd};

    	// When the service returns no value, retValue is null and equals throws a
    	// NullPointerException. That lands in the catch and yields 2, the same as a network or
    	// SOAP fault.
    	try{
    		retValue = (String)  this.invocaServicio("validaUser", nmParam, valParam);
    		if (retValue.equals("true")) valid = 1;
    		else if(retValue.equals("op_no_vigente")) valid = 3;
    	}catch(Exception e){
    		valid = 2; // Error de conexión
    		e.printStackTrace();    	
    	}
		return valid;
	}

	/**
	 * Returns the service's reply string unchanged, or "-1" when the call throws. A reply without
	 * a return value comes back as null, not "-1".
	 */
	public String isUserAlmacenista(String user, String pwd)
	{
		String retValue = new String();
		String []        nmParam   =  {"user","pwd"};
    	String []        valParam  =  {user,pwd};

    	try{
    		retValue = (String)  this.invocaServicio("validaAlmacenista", nmParam, valParam);
    	}
    	catch(Exception e){
    		retValue = "-1"; // Error de conexión
    		e.printStackTrace();    	
    	}
		return retValue;
	}
	
	/**
	 * Same contract as isUserAlmacenista, sent to the validaFiscalizador operation.
	 */
	public String isUserFiscalizador(String user, String pwd)
	{
		String retValue = new String();
		String []        nmParam   =  {"user","pwd"};
    	String []        valParam  =  {user,pwd};

    	try{
    		retValue = (String)  this.invocaServicio("validaFiscalizador", nmParam, valParam);
    	}
    	catch(Exception e){
    		retValue = "-1"; // Error de conexión
    		e.printStackTrace();    	
    	}
		return retValue;
	}
	
	/**
	 * Lists documents processed in a date range. On success the result is "cabecera" followed by
	 * one Hashtable per item of the "Registros" container; any exception appends "error". The date
	 * strings are sent as given, with no parsing or format check here.
	 */
	public Vector getDocsTramitados(String user, String pwd, String fcDesde, String fcHasta, String tpDoc, String version)
	{
		// Index 0 always holds a marker string, either "cabecera" or "error", and rows start at
		// index 1. Callers must skip the first element when iterating rows.
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "fcDesde", "fcHasta", "tpDoc", "version"};
    	String []        valParam  =  {user,pwd, fcDesde, fcHasta, tpDoc, version};

    	try{
    		// The service must return a compressed byte array. Any other return type fails the
    		// cast, and a null return fails inside descomprimeDato; both end as "error".
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosxFecha", nmParam, valParam));
    		if (input.length>0)
    		{
    			// Added before parsing, so a later failure leaves "cabecera" and any rows already
    			// built ahead of a trailing "error". The first element alone does not reveal such
    			// a failure.
    			retValue.add("cabecera");
    			// Decodes with the platform default charset, so non-ASCII text depends on the
    			// JVM's encoding matching the server's.
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			// A parsed payload without a "Registros" container yields just the "cabecera"
    			// marker, the same result as an empty payload.
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					// Hashtable rejects null values. If any listed attribute is missing from
    					// an item, put throws NullPointerException and the whole call ends with
    					// "error" appended.
    					Hashtable reg = new Hashtable();
    					reg.put("nroRef", prop.get("nroRef"));
    					reg.put("estado", prop.get("estado"));
    					reg.put("idServ", prop.get("idServ"));
    					reg.put("fecha", prop.get("fecha"));
    					reg.put("nroRefOrig", prop.get("nroRefOrig"));
    					reg.put("fcAceptacion",prop.get("fcAceptacion"));
    					reg.put("version",    prop.get("version"));
    					reg.put("nmNave",     prop.get("nmNave"));
    					reg.put("tipoAccion", prop.get("tipoAccion"));
    					reg.put("situacion",  prop.get("situacion"));
    					reg.put("idImagen",   prop.get("idImagen"));
    					reg.put("codEstado",  prop.get("codEstado"));
    					// Rows are appended in the container's enumeration order.
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			// An empty decompressed payload means no rows, so the result is just ["cabecera"].
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
	/**
	 * Same result shape as getDocsTramitados, but selects by origin document version and type and
	 * by destination number and type. Each row adds six more attributes, and all of them must be
	 * present on every item.
	 */
	public Vector getDocsTramitadosxMF(String user, String pwd, String versionDocOrigen, String tpDocOrigen, String nrDocDestino, String tpDocDestino)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "versionDocOrigen", "tpDocOrigen", "nrDocDestino", "tpDocDestino"};
    	String []        valParam  =  {user,pwd, versionDocOrigen, tpDocOrigen, nrDocDestino, tpDocDestino};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosxMF", nmParam, valParam));
    		if (input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nroRef",     prop.get("nroRef"));
    					reg.put("estado",     prop.get("estado"));
    					reg.put("idServ",     prop.get("idServ"));
    					reg.put("fecha",      prop.get("fecha"));
    					reg.put("nroRefOrig", prop.get("nroRefOrig"));
    					reg.put("fcAceptacion",  prop.get("fcAceptacion"));
    					reg.put("version",       prop.get("version"));
    					reg.put("nmNave",        prop.get("nmNave"));
    					reg.put("tipoAccion",    prop.get("tipoAccion"));
    					reg.put("situacion",     prop.get("situacion"));
    					reg.put("idImagen",      prop.get("idImagen"));
    					reg.put("codEstado",     prop.get("codEstado"));
    					// These six attributes appear only in this listing; as with the others,
    					// each one must exist on every item or the call ends with "error".
    					reg.put("fcEfectiva",    prop.get("fcEfectiva"));
    					reg.put("mfto",          prop.get("mfto"));
    					reg.put("fcAceptacionMF",prop.get("fcAceptacionMF"));
    					reg.put("tpOperacion",   prop.get("tpOperacion"));
    					reg.put("idServMF",      prop.get("idServMF"));
    					reg.put("estadoMF",      prop.get("estadoMF"));
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
		/**
		 * Warehouse variant of the MF listing: it sends the warehouse id and reads a "usuario"
		 * attribute per row. Here the destination type comes before the destination number, the
		 * reverse of getDocsTramitadosxMF, so callers must order arguments accordingly.
		 */
		public Vector getDocsTramitadosALMxMF(String user, String pwd, String versionDocOrigen, 
				String tpDocOrigen, String tpDocDestino, String nrDocDestino, String idAlm)
		{
			Vector retValue = new Vector();
			String []        nmParam   =  {"user", "pwd", "versionDocOrigen", "tpDocOrigen", "tpDocDestino", "nrDocDestino", "idAlm"};
	    	String []        valParam  =  {user, pwd, versionDocOrigen, tpDocOrigen, tpDocDestino, nrDocDestino, idAlm};

	    	try{
	    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosALMxMF", nmParam, valParam));
	    		if (input.length>0)
	    		{
	    			retValue.add("cabecera");
	    			String tmp = new String(input);
	    			documentWrapper docW =  new documentWrapper(tmp);
	    			if(docW.existContainer("Registros"))
	    			{
	    				AttrContainer atc = docW.getContainer("Registros");
	    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
	    				{
	    					ContainerItem ci = (ContainerItem)enm.nextElement();
	    					Properties prop = ci.getAttributes();
	    					Hashtable reg = new Hashtable();
	    					reg.put("nroRef",prop.get("nroRef"));
	    					reg.put("estado",prop.get("estado"));
	    					reg.put("idServ",prop.get("idServ"));
	    					reg.put("fecha", prop.get("fecha"));
	    					reg.put("nroRefOrig",prop.get("nroRefOrig"));
	    					reg.put("fcAceptacion",prop.get("fcAceptacion"));
	    					reg.put("version",    prop.get("version"));
	    					reg.put("nmNave",     prop.get("nmNave"));
	    					reg.put("tipoAccion", prop.get("tipoAccion"));
	    					reg.put("situacion",  prop.get("situacion"));
	    					reg.put("idImagen",   prop.get("idImagen"));
	    					reg.put("codEstado",  prop.get("codEstado"));
	    					reg.put("usuario",  prop.get("usuario"));
	    					retValue.add(reg);
	    				}
	    			}
	    		}
	    		else
	    		{
	    			retValue.add("cabecera");
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		retValue.add("error");
	    		e.printStackTrace();    	
	    	}
	    	return retValue;
		}
		
		/**
		 * Same as getDocsTramitadosALMxMF without the warehouse id, sent to the FISC operation.
		 * Each row has eleven attributes, and neither nmNave nor fcAceptacion is among them.
		 */
		public Vector getDocsTramitadosFISCxMF(String user, String pwd, String versionDocOrigen, 
				String tpDocOrigen, String tpDocDestino, String nrDocDestino)
		{
			Vector retValue = new Vector();
			String []        nmParam   =  {"user", "pwd", "versionDocOrigen", "tpDocOrigen", "tpDocDestino", "nrDocDestino"};
	    	String []        valParam  =  {user, pwd, versionDocOrigen, tpDocOrigen, tpDocDestino, nrDocDestino};

	    	try{
	    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosFISCxMF", nmParam, valParam));
	    		if (input.length>0)
	    		{
	    			retValue.add("cabecera");
	    			String tmp = new String(input);
	    			documentWrapper docW =  new documentWrapper(tmp);
	    			if(docW.existContainer("Registros"))
	    			{
	    				AttrContainer atc = docW.getContainer("Registros");
	    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
	    				{
	    					ContainerItem ci = (ContainerItem)enm.nextElement();
	    					Properties prop = ci.getAttributes();
	    					Hashtable reg = new Hashtable();
	    					// Rows in this listing carry "usuario" instead of the vessel and
	    					// acceptance-date attributes.
	    					reg.put("nroRefOrig",prop.get("nroRefOrig"));
	    					reg.put("nroRef",prop.get("nroRef"));
	    					reg.put("estado",prop.get("estado"));
	    					reg.put("codEstado",  prop.get("codEstado"));
	    					reg.put("fecha",      prop.get("fecha"));
	    					reg.put("idServ",     prop.get("idServ"));
	    					reg.put("version",    prop.get("version"));
	    					reg.put("tipoAccion", prop.get("tipoAccion"));
	    					reg.put("situacion",  prop.get("situacion"));
	    					reg.put("usuario",    prop.get("usuario"));
	    					reg.put("idImagen",   prop.get("idImagen"));
	    					retValue.add(reg);
	    				}
	    			}
	    		}
	    		else
	    		{
	    			retValue.add("cabecera");
	    		}
	    	}
	    	catch(Exception e)
	    	{
	    		retValue.add("error");
	    		e.printStackTrace();    	
	    	}
	    	return retValue;
		}
		
	/**
	 * Like getDocsTramitados with an extra state filter, tpEstado, sent to the
	 * getDocsTramitadosxEstado operation. Rows have the same twelve attributes.
	 */
	public Vector getDocsTramitadosPorEstado(String user, String pwd, String fcDesde, String fcHasta, String tpDoc, String version,
	        String tpEstado)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "fcDesde", "fcHasta", "tpDoc", "version", "tpEstado"};
    	String []        valParam  =  {user, pwd, fcDesde, fcHasta, tpDoc, version, tpEstado};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosxEstado", nmParam, valParam));
    		if (input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nroRef", prop.get("nroRef"));
    					reg.put("estado", prop.get("estado"));
    					reg.put("idServ", prop.get("idServ"));
    					reg.put("fecha", prop.get("fecha"));
    					reg.put("nroRefOrig", prop.get("nroRefOrig"));
    					reg.put("fcAceptacion",prop.get("fcAceptacion"));
    					reg.put("version",    prop.get("version"));
    					reg.put("nmNave",     prop.get("nmNave"));
    					reg.put("tipoAccion", prop.get("tipoAccion"));
    					reg.put("situacion",  prop.get("situacion"));
    					reg.put("idImagen",   prop.get("idImagen"));
    					reg.put("codEstado",  prop.get("codEstado"));
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	/**
	 * Date-range listing restricted to one warehouse id. Rows carry the same eleven attributes as
	 * the FISC listings, including "usuario".
	 */
	public Vector getDocsTramitadosAlm(String user, String pwd, String idAlm, String fcDesde, String fcHasta, String tpDoc, String version)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "idAlm", "fcDesde", "fcHasta", "tpDoc", "version"};
    	String []        valParam  =  {user, pwd, idAlm, fcDesde, fcHasta, tpDoc, version};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosAlm", nmParam, valParam));
    		if (input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nroRefOrig",prop.get("nroRefOrig"));
    					reg.put("nroRef", prop.get("nroRef"));
    					reg.put("estado", prop.get("estado"));
    					reg.put("codEstado", prop.get("codEstado"));
    					reg.put("fecha", prop.get("fecha"));
    					reg.put("idServ",prop.get("idServ"));
    					reg.put("version",    prop.get("version"));
    					reg.put("tipoAccion", prop.get("tipoAccion"));
    					reg.put("situacion",  prop.get("situacion"));
    					reg.put("usuario",  prop.get("usuario"));
    					reg.put("idImagen",   prop.get("idImagen"));
    					
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	/**
	 * Date-range listing sent to getDocsTramitadosFISCxFecha. It takes the same parameters as
	 * getDocsTramitados but uses the row layout of getDocsTramitadosAlm.
	 */
	public Vector getDocsTramitadosFISC(String user, String pwd, String fcDesde, String fcHasta, String tpDoc, String version)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "fcDesde", "fcHasta", "tpDoc", "version"};
    	String []        valParam  =  {user, pwd, fcDesde, fcHasta, tpDoc, version};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocsTramitadosFISCxFecha", nmParam, valParam));
    		if (input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nroRefOrig",prop.get("nroRefOrig"));
    					reg.put("nroRef", prop.get("nroRef"));
    					reg.put("estado", prop.get("estado"));
    					reg.put("codEstado", prop.get("codEstado"));
    					reg.put("fecha", prop.get("fecha"));
    					reg.put("idServ",prop.get("idServ"));
    					reg.put("version",    prop.get("version"));
    					reg.put("tipoAccion", prop.get("tipoAccion"));
    					reg.put("situacion",  prop.get("situacion"));
    					reg.put("usuario",  prop.get("usuario"));
    					reg.put("idImagen",   prop.get("idImagen"));
    					
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	/**
	 * History of one document, selected by reference number, type and version. Rows have no
	 * "situacion" but add "fcEfectiva", and each row must carry all twelve attributes or the call
	 * ends with "error".
	 */
	public Vector getDocTramitadoHist(String user, String pwd, String nroRef, String tpDoc, String version)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "nroRef", "tpDoc", "version"};
    	String []        valParam  =  {user, pwd, nroRef, tpDoc, version};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocTramitadoHist", nmParam, valParam));
    		if (input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nroRef", prop.get("nroRef"));
    					reg.put("estado", prop.get("estado"));
    					reg.put("idServ", prop.get("idServ"));
    					reg.put("fecha", prop.get("fecha"));
    					reg.put("nroRefOrig", prop.get("nroRefOrig"));
    					reg.put("fcAceptacion",prop.get("fcAceptacion"));
    					reg.put("version",    prop.get("version"));
    					reg.put("nmNave",     prop.get("nmNave"));
    					reg.put("tipoAccion", prop.get("tipoAccion"));
    					reg.put("idImagen",   prop.get("idImagen"));
    					reg.put("codEstado",  prop.get("codEstado")); 
    					reg.put("fcEfectiva", prop.get("fcEfectiva"));  
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
	
	/**
	 * Fetches a processed document by number, narrowed further by image id and action type. The
	 * row layout is identical to getDocTramitadoHist, and the result holds as many rows as the
	 * reply has items.
	 */
	public Vector getDocTramitado(String user, String pwd, String nroRef, String tpDoc, String version, String idImagen, String tpAccion)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "nroRef", "tpDoc", "version", "idImagen", "tpAccion"};
    	String []        valParam  =  {user, pwd, nroRef, tpDoc, version, idImagen, tpAccion};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getDocTramitadoxNro", nmParam, valParam));
    		if (input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nroRef", prop.get("nroRef"));
    					reg.put("estado", prop.get("estado"));
    					reg.put("idServ", prop.get("idServ"));
    					reg.put("fecha", prop.get("fecha"));
    					reg.put("nroRefOrig", prop.get("nroRefOrig"));
    					reg.put("fcAceptacion",prop.get("fcAceptacion"));
    					reg.put("version",    prop.get("version"));
    					reg.put("nmNave",     prop.get("nmNave"));
    					reg.put("tipoAccion", prop.get("tipoAccion"));
    					reg.put("idImagen",   prop.get("idImagen"));
    					reg.put("codEstado",  prop.get("codEstado"));
    					reg.put("fcEfectiva", prop.get("fcEfectiva"));  
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
	/**
	 * Returns the decompressed XML text of an approved document, or "error" on any failure; an
	 * empty payload gives an empty string. The text is decoded with the platform default charset
	 * and is not parsed here.
	 */
	public String getDocsAprobados(String user, String pwd, String idServ)
	{
		String retValue = "";
		String []        nmParam   =  {"user","pwd", "idServ"};
    	String []        valParam  =  {user, pwd, idServ};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getXMLDocAprobado", nmParam, valParam));
    		if (input != null)
    			retValue = new String(input);
    	}
    	catch(Exception e)
    	{
    		retValue="error";
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
	/**
	 * Same as getDocsAprobados with an extra document id, sent to the getXMLDocAprobadoxId
	 * operation.
	 */
	public String getDocsAprobadosxId(String user, String pwd, String idServ, String idDoc)
	{
		String retValue = "";
		String []        nmParam   =  {"user","pwd", "idServ", "idDoc"};
    	String []        valParam  =  {user, pwd, idServ, idDoc};

    	try{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getXMLDocAprobadoxId", nmParam, valParam));
    		if (input != null)
    			retValue = new String(input);
    	}
    	catch(Exception e)
    	{
    		retValue="error";
    		e.printStackTrace();    	
    	}
    	return retValue;
	}   
	
	/**
	 * Reads a document's rejection log as one plain, uncompressed string and splits it into
	 * entries that follow the "cabecera" marker.
	 */
	public Vector getDetLogDocsRechazados(String user, String pwd, String nroRef, String tpDoc)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "nroRef", "tpDoc"};
    	String []        valParam  =  {user, pwd, nroRef, tpDoc};

    	try{
    		String tmp = (String)this.invocaServicio("getLogDocRechazado", nmParam, valParam);
    		// A null reply makes length() throw, so it ends as "error" rather than as an empty
    		// list.
    		if (tmp.length()>0)
    		{
    			retValue.add("cabecera");
    			// StringTokenizer treats each '#' as a separate delimiter character, not "###" as
    			// a unit, and drops empty tokens. For example, "a###b" gives ["a","b"], and so
    			// would "a#b"; any '#' inside an entry splits it.
    			for(StringTokenizer st = new StringTokenizer(tmp, "###");st.hasMoreTokens();)
    			{
    				String token = st.nextToken();
    				retValue.add(token);
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
	/**
	 * Overload that also sends the user whose log is wanted. The extra String parameter comes
	 * before nroRef, so the two overloads differ only by arity.
	 */
	public Vector getDetLogDocsRechazados(String user, String pwd, String usuario, String nroRef, String tpDoc)
	{
		Vector retValue = new Vector();
		String []        nmParam   =  {"user", "pwd", "usuario" , "nroRef" , "tpDoc"};
    	String []        valParam  =  {user, pwd, usuario, nroRef, tpDoc}; 

    	try{
    		String tmp = (String)this.invocaServicio("getLogDocRechazadoxUsuario", nmParam, valParam);
    		if (tmp.length()>0)
    		{
    			retValue.add("cabecera");
    			for(StringTokenizer st = new StringTokenizer(tmp, "###");st.hasMoreTokens();)
    			{
    				String token = st.nextToken();
    				retValue.add(token);
    			}
    		}
    		else
    		{
    			retValue.add("cabecera");
    		}
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();    	
    	}
    	return retValue;
	}
	
	/**
	 * Inflates a zlib stream, the Inflater default format with header, held fully in memory. The
	 * loop runs until the end of the compressed stream is reached, reading up to 1024 bytes per
	 * pass. The output buffer starts at the compressed size and grows as needed. A null input
	 * makes setInput throw, and so does a corrupt or truncated stream; the callers turn that into
	 * "error".
	 */
	public byte [] descomprimeDato(byte[] bIn)
    {
    	Inflater decompressor = new Inflater();
    	decompressor.setInput(bIn);
    	ByteArrayOutputStream bos = new ByteArrayOutputStream( bIn.length );
    	byte[] buf = new byte[1024];
    	// finished() turns true once the end-of-stream marker has been inflated; any bytes after
    	// that marker are left unread.
    	while (!decompressor.finished())//función para descomprimir
    	{
    		try
    		{
    			int count = decompressor.inflate(buf);
    			// A truncated stream asks for input that will never come.
    			if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
    				throw new DataFormatException("Datos comprimidos incompletos");
    			// Only the first count bytes of buf are valid in each pass. For example, a payload
    			// that inflates to 2,500 bytes is written in passes of 1024, 1024 and 452 bytes.
    			bos.write(buf, 0, count);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			// Releases the native zlib memory before rethrowing. The original exception type
    			// is lost; only its message is kept in the IllegalArgumentException.
    			decompressor.end();
    			throw new IllegalArgumentException(e.getMessage());
    		}
    	}
    	// Frees the native inflater state on the success path too; the Inflater cannot be used
    	// after this.
    	decompressor.end();
    	try 
    	{
    		// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
    		// the full content.
    		bos.close();
    	} catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	return bos.toByteArray();
    }
     
    /**
     * Reads version records for a software code and state from getVersionSMDT. Each row has four
     * attributes, and all four are required.
     */
    public Vector getDatosSoftware(String user, String pwd, String codSoft, String estado)
    {
    	Vector retValue = new Vector();
    	String [] Params = {"user", "pwd", "codSoft", "estado"};
    	String [] valParams = {user, pwd, codSoft, estado};
    	try
    	{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getVersionSMDT", Params, valParams));
    		if(input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nivel", prop.get("nivel"));
    					reg.put("modificaciones", prop.get("modificaciones"));
    					reg.put("correcciones", prop.get("correcciones"));
    					reg.put("estado", prop.get("estado"));
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    			retValue.add("cabecera");
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();
    	}
    	return retValue;
    }
    /**
     * Looks up names for IATA location codes, sent together as a single string in the
     * "codigosIATA" parameter. This method applies no format check to that string.
     */
    public Vector getGlosasLocacionesIATA(String user, String pwd, String listIATA)
    {
    	Vector retValue = new Vector();
    	String [] Params = {"user", "pwd", "codigosIATA"};
    	String [] valParams = {user, pwd, listIATA};
    	try
    	{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getGlosasIATA", Params, valParams));
    		if(input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					// Each row maps five distinct attributes. All of them must be present,
    					// otherwise the Hashtable rejects the null and the call ends with "error".
    					reg.put("valor", prop.get("valor"));
    					reg.put("descripcion", prop.get("descripcion"));
    					reg.put("nombreciudad", prop.get("nombreciudad"));
    					reg.put("descripcion", prop.get("descripcion"));
    					reg.put("nombreciudad", prop.get("nombreciudad"));
    					reg.put("nombrepais", prop.get("nombrepais"));
    					reg.put("codigopais", prop.get("codigopais"));
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    			retValue.add("cabecera");
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();
    	}
    	return retValue;
    }
    
    /**
     * Fetches the issuer's details for the given credentials. Unlike the other listings, one
     * attribute here is optional.
     */
    public Vector getDatosEmisor(String user, String pwd)
    {
    	Vector retValue = new Vector();
    	String [] Params = {"user", "pwd"};
    	String [] valParams = {user, pwd};
    	try
    	{
    		byte [] input = this.descomprimeDato((byte[])this.invocaServicio("getInfoEmisor", Params, valParams));
    		if(input.length>0)
    		{
    			retValue.add("cabecera");
    			String tmp = new String(input);
    			documentWrapper docW =  new documentWrapper(tmp);
    			if(docW.existContainer("Registros"))
    			{
    				AttrContainer atc = docW.getContainer("Registros");
    				for(Enumeration enm = atc.getItems(); enm.hasMoreElements();)
    				{
    					ContainerItem ci = (ContainerItem)enm.nextElement();
    					Properties prop = ci.getAttributes();
    					Hashtable reg = new Hashtable();
    					reg.put("nombre", prop.get("nombre"));
    					reg.put("nacionalidad", prop.get("nacionalidad"));
    					reg.put("tpId", prop.get("tpId"));
    					reg.put("valorId", prop.get("valorId"));
    					// The address is copied only when it is present and non-empty, which also
    					// keeps a null away from Hashtable.put. Rows without an address simply
    					// lack the key.
    					if(prop.get("direccion")!=null && ! prop.get("direccion").equals(""))
    						reg.put("direccion", prop.get("direccion"));
    					reg.put("cdPais", prop.get("cdPais"));
    					
    					retValue.add(reg);
    				}
    			}
    		}
    		else
    			retValue.add("cabecera");
    	}
    	catch(Exception e)
    	{
    		retValue.add("error");
    		e.printStackTrace();
    	}
    	return retValue;
    }
    
   
	/**
	 * Performs one RPC call: configures TLS trust, builds a SOAP-encoded Call with one String
	 * parameter per name, posts it to strUrl and returns the return value's object, which callers
	 * cast to String or byte[]. Server faults surface as IllegalArgumentException. SOAP transport
	 * errors and any other local failure surface as plain Exception with the URL in the message.
	 */
	private Object invocaServicio(String metodo, String[] nombreParametros, String[] valorParametros)throws Exception, IllegalArgumentException {
        Parameter  result  	= null;
        Response   response = null;
        String     faultMsg = null;
        try{
            // Trust-store properties are rewritten on every call because they are process-wide. If
            // several instances or threads use different stores, the last one to write wins.
            if(trustStore != null && !trustStore.trim().isEmpty()){
            	System.setProperty("javax.net.ssl.trustStore",trustStore);
            }else{
            	// The default path joins Util.getPATH(), "conf", "security" and "cacerts" with
            	// Util.getSEPARADOR() between each segment.
            	System.setProperty("javax.net.ssl.trustStore",
        				Util.getPATH() + Util.getSEPARADOR() + "conf" + Util.getSEPARADOR() + "security" + Util.getSEPARADOR() + "cacerts");
            }
            
           if(trustStorePassword != null && !trustStorePassword.trim().isEmpty()){
            	System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            }else{
            	System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            }
            
            SOAPHTTPConnection HTTPTransport = new  SOAPHTTPConnection();
            Call    call      = new Call();
            // The target URI comes from Util and is the same for every call; the method name alone
            // selects the remote operation.
            call.setTargetObjectURI(Util.getUri());
            call.setMethodName(metodo);
            // SOAP encoding is set once on the call; each Parameter below passes null for its own
            // encoding style.
            call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
            // Set up and Send the call
            String url   = this.strUrl;
            // The proxy fields can hold values only when useProxy is true, because the setters
            // refuse otherwise.
            if (useProxy){
                // Credentials are applied only when a user name is set; a password alone is
                // ignored.
                if (( this.proxyUserName!=null) ){
                    HTTPTransport.setProxyUserName(this.proxyUserName);
                    HTTPTransport.setProxyPassword(this.proxyPassword);
                }
                // The port is applied only together with a host, so a port set without a host is
                // ignored. The port string is parsed here, at call time, not in its setter.
                if (this.proxyHost!=null){
                    HTTPTransport.setProxyHost(this.proxyHost);
                    if (this.proxyPort!=null)
                        HTTPTransport.setProxyPort(Integer.valueOf(this.proxyPort));
                }
                
            }
            call.setSOAPTransport(HTTPTransport );
            Vector params = new Vector();
            call.setParams(params);
            // Names and values are paired by index. A value array shorter than the name array
            // throws ArrayIndexOutOfBoundsException, which is reported through the generic
            // local-error branch. A null name array sends a call with no parameters.
            if (nombreParametros!=null)
               for (int j=0;j<nombreParametros.length;j++)
                    params.addElement(new Parameter(nombreParametros[j], String.class, valorParametros[j], null));

            // Sends an empty SOAPAction. A malformed strUrl fails here when the URL is built and
            // is reported as a local error.
            response = call.invoke( new URL(url), "");     
            // The fault text is captured before throwing so the IllegalArgumentException branch
            // can include it. The empty exception only routes control to that catch.
            if ( response.generatedFault() ){
                 faultMsg = response.getFault().getFaultString();
                 throw new IllegalArgumentException(""); 
            }
                 
            
            result = response.getReturnValue();
            // No return value yields null. Callers that cast to String then fail when
            // dereferencing it, and byte[] callers fail inside descomprimeDato.
            if (result==null) return null;
            return result.getValue();
              
            
        }catch( IllegalArgumentException E){
            // Both server faults and any other IllegalArgumentException raised in the try end
            // here, with faultMsg as the only detail.
            throw new IllegalArgumentException("Error en la respuesta recibida desde el servidor :\n"+"\t"+faultMsg);
        }catch( SOAPException ESoap){
            // The message names the SOAPException class and the URL used, followed by the
            // exception's own message.
            throw new Exception(ESoap.getClass().getName()+"\n\tusando url "+this.strUrl+"\n\t"+
            		ESoap.getMessage()+"\n\tPosiblemente usted no tiene servicio de red en este momento. Int\u00c3\u00a9ntelo m\u00c3\u00a1s tarde");
        }catch( Exception E){
        	E.printStackTrace();
            // Any remaining failure, such as a bad URL or mismatched parameter arrays, is logged
            // and rethrown with the URL for context.
            throw new Exception("Error local invocando servicio usando "+this.strUrl+":\n\t"+E.getMessage()); 
        }
    
        
    }
    

    /**
     * Each proxy setter only stores its value, which is read at the next invocaServicio call. Each
     * one throws when the instance was built without proxy use.
     */
    public void setProxyHost(String proxyHost)throws Exception {
        if (!this.useProxy) throw new Exception("El servidor no usa Proxy");
        this.proxyHost = proxyHost;
        
    }
    /**
     * Kept as a string and parsed with Integer.valueOf only when a call is made, so an invalid
     * port surfaces at call time rather than here.
     */
    public void setProxyPort(String proxyPort)throws Exception {
        if (!this.useProxy) throw new Exception("El servidor no usa Proxy");
        this.proxyPort = proxyPort;
    
    }

    /**
     * Sent only when a proxy user name is also set; a password set by itself has no effect.
     */
    public void setProxyPassword(String proxyPassword)throws Exception {
        if (!this.useProxy) throw new Exception("El servidor no usa Proxy");
        this.proxyPassword = proxyPassword;
    
    }

    /**
     * A non-null user name makes invocaServicio send both credentials. The password sent is
     * whatever proxyPassword holds at that moment, which may be null.
     */
    public void setProxyUserName(String proxyUserName)throws Exception {
        if (!this.useProxy) throw new Exception("El servidor no usa Proxy");
        this.proxyUserName = proxyUserName;
    
    }

}
