/*
 * Turns an intermediate XML file describing a Courier cancellation document into a JAXB Documento,
 * validates it and, when it is valid, writes it as formatted ISO-8859-1 XML into the mensajes
 * folder. The constructor stores the input path and output name and then runs init, so all the
 * work happens during construction and callers read the result through isValid afterwards. init
 * copies the top-level attributes and then calls three loaders, each filling one optional
 * container from the wrapper's item attributes. The loaders print and swallow their own
 * exceptions, so a partly filled document still reaches validation.
 */
package sms.validador;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import courier.anulacion.schema.Documento;
import courier.anulacion.schema.DocumentoType;
import courier.anulacion.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

public class CourierANUv10 {

	/**
	 * file is the intermediate XML path that init reads; doc is the output file name and the label
	 * used in every console message.
	 */
	private String file = null, doc = null;
	/**
	 * Stays false unless validateRoot returns true and the marshal finishes; the catch block also
	 * resets it when writing fails.
	 */
	private boolean valid = false;

	/**
	 * Interpreta el XML intermedio de un documento Courier de anulacion,
	 * lo valida y, si es valido, lo escribe en la carpeta de mensajes.
	 */
	public CourierANUv10(String file, String doc){

		this.file = file;
		this.doc = doc;
		// Calling init here means isValid already holds the final outcome as soon as the
		// constructor returns.
		init();
	}

	private void init() {

	    try{	        
	        ObjectFactory objFactory = new ObjectFactory();  
	        
	        // generar instancia de entrada.
	        Documento documento = objFactory.createDocumento();
	        
	        // Traducir xml intermedio en Documento Anulacion Courier
	        documentWrapper dw = new documentWrapper(new File(file));
	        
	        //	Pasar los valores al objeto desenpaquetado
	        documento.setTipo(dw.getDocType());
	        
	        // The version is copied only when it equals "1.0" exactly; any other value leaves the
	        // field unset for the validator to judge.
	        if(dw.getVersion().equals("1.0"))
	        	documento.setVersion((dw.getVersion()).trim());
	        
	        // Each optional attribute is set only when present and not empty, then trimmed: " 123
	        // " becomes "123" and "" is skipped, but "  " passes the check and is set as "".
	        if (dw.existAttribute("tipo-accion") && !dw.getAttribute("tipo-accion").equals("")) 
	        	documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
	        if (dw.existAttribute("id-documento-servidor") && !dw.getAttribute("id-documento-servidor").equals(""))
            	documento.setIdDocumentoServidor(dw.getAttribute("id-documento-servidor").trim());
		        if(dw.existAttribute("numero-referencia") && !dw.getAttribute("numero-referencia").equals(""))
	        	documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
	    	
	        // The containers are loaded before the validator runs, so validation covers the whole
	        // tree.
	        cargaFechas(documento, dw);
	        cargaParticipantes(documento, dw);
	        cargaObservaciones(documento, dw);
	        
	        
	        JAXBContext   jc = JAXBContext.newInstance("courier.anulacion.schema");
            Validator     v = jc.createValidator();        
            // An exception thrown here lands in the catch while valid is still false, so it is
            // reported as a structure error.
            valid = v.validateRoot(documento);

            if (valid) {
	            Marshaller m = jc.createMarshaller();
	            // Establecer la codificacion a utilizar
	            m.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
	            // Establecer si se formatea el marshalling o no
	            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

				// Creates the mensajes folder, including any missing parent folders, so that the
				// FileOutputStream below can open its target.
				if(!new File(Util.getPATH()+Util.getSEPARADOR()+"mensajes").exists())
					new File(Util.getPATH()+Util.getSEPARADOR()+"mensajes").mkdirs();
	            String xml = Util.getPATH()+Util.getSEPARADOR()+"mensajes"+Util.getSEPARADOR()+doc;
	            // try-with-resources closes the stream even when marshal throws; valid is already
	            // true at that point, so the catch treats the failure as a file error.
	            try (FileOutputStream out = new FileOutputStream(xml)) {
	            	m.marshal(documento, out);
	            }
	        }
	        
	    } catch(Exception e) {
	    	
	    	// The value of valid tells the two failure stages apart: false means building or
	    	// validating failed, and true means only the write step failed.
	    	if(!valid) {
				Start.pe("\t=> ["+doc+"]: Documento Courier de Anulacion con Estructura Invalida.-");
				if(e.toString().indexOf(".Abort") != -1) {
					// When the exception text contains ".Abort", only a substring taken at a fixed
					// offset past that marker, without its last character, is printed instead of
					// the full text.
					String msgError = e.toString().substring(e.toString().indexOf(".Abort")+19, e.toString().length()-1);
					Start.pe("\t+ "+msgError);
				}else {
					Start.pe("\t+ "+e.toString());
				}
				// This only prints a message; no file is moved in this class.
				Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
			}else {
				Start.pe("\t=> ["+doc+"]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
				valid = false;
			}

	    }		
	}

	/**
	 * Builds one FechasType from the "Fechas" container, making a FechaType from each item's
	 * nombre and valor; unlike cargaObservaciones, each item goes through setFecha rather than
	 * being added to a list.
	 */
	private void cargaFechas(Documento documento, documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		
		try {
			if(dw.existContainer("Fechas")) {
				DocumentoType.FechasType fechas = objFactory.createDocumentoTypeFechasType();
	 	    	AttrContainer atc = dw.getContainer("Fechas");
	 	    	
	 	    	for(Enumeration enm = atc.getItems(); enm.hasMoreElements();) {
					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();					
	
					DocumentoType.FechasType.FechaType fecha = objFactory.createDocumentoTypeFechasTypeFechaType();
					// The Properties values are Objects, so the check compares against "" and
					// String.valueOf turns the value into text before trimming.
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						fecha.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					if(prop.containsKey("valor") && !prop.get("valor").equals(""))
						fecha.setValor(String.valueOf(prop.get("valor")).trim());
					
					fechas.setFecha(fecha);
				}
				documento.setFechas(fechas);
			}
		}catch(Exception e) {
			// Errors are printed and swallowed, so documento may be left without fechas and
			// validation decides whether that is acceptable.
			e.printStackTrace();
		}		
		
	}

	/**
	 * Works like cargaFechas, but reads five identity fields per item from the "Participaciones"
	 * container and applies each one through setParticipacion.
	 */
	private void cargaParticipantes(Documento documento, documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		
		try {
			if(dw.existContainer("Participaciones")) {
				DocumentoType.ParticipacionesType participaciones = objFactory.createDocumentoTypeParticipacionesType();
	 	    	AttrContainer atc = dw.getContainer("Participaciones");
	 	    	
	 	    	for(Enumeration enm = atc.getItems(); enm.hasMoreElements();) {

					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.ParticipacionesType.ParticipacionType participacion = objFactory.createDocumentoTypeParticipacionesTypeParticipacionType();
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						participacion.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					if(prop.containsKey("tipo-id") && !prop.get("tipo-id").equals(""))
						participacion.setTipoId(String.valueOf(prop.get("tipo-id")).trim());
					
					if(prop.containsKey("valor-id") && !prop.get("valor-id").equals(""))
						participacion.setValorId(String.valueOf(prop.get("valor-id")).trim());
					
					if(prop.containsKey("nacion-id") && !prop.get("nacion-id").equals(""))
						participacion.setNacionId(String.valueOf(prop.get("nacion-id")).trim());
					
					if(prop.containsKey("nombres") && !prop.get("nombres").equals(""))
						participacion.setNombres(String.valueOf(prop.get("nombres")).trim());			
							
					participaciones.setParticipacion(participacion);
				}
	 	    	documento.setParticipaciones(participaciones);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Builds the observations from the "Observaciones" container; each item is appended to the
	 * observation list, so every item is kept in enumeration order.
	 */
	private void cargaObservaciones(Documento documento, documentWrapper dw){
		ObjectFactory objFactory = new ObjectFactory();
		
		try {
			if(dw.existContainer("Observaciones")) {
				DocumentoType.ObservacionesType observaciones = objFactory.createDocumentoTypeObservacionesType();
	 	    	AttrContainer atc = dw.getContainer("Observaciones");
	 	    	
	 	    	for(Enumeration enm = atc.getItems(); enm.hasMoreElements();) {

					ContainerItem ci = (ContainerItem)enm.nextElement();
					Properties prop = ci.getAttributes();
					
					DocumentoType.ObservacionesType.ObservacionType observacion = objFactory.createDocumentoTypeObservacionesTypeObservacionType();
					if(prop.containsKey("fecha") && !prop.get("fecha").equals(""))
						observacion.setFecha(String.valueOf(prop.get("fecha")).trim());
						
					if(prop.containsKey("login-usuario") && !prop.get("login-usuario").equals(""))
						observacion.setLoginUsuario(String.valueOf(prop.get("login-usuario")).trim());
					
					if(prop.containsKey("nombre") && !prop.get("nombre").equals(""))
						observacion.setNombre(String.valueOf(prop.get("nombre")).trim());
					
					if(prop.containsKey("contenido") && !prop.get("contenido").equals(""))
						observacion.setContenido(String.valueOf(prop.get("contenido")).trim());
							
					observaciones.getObservacion().add(observacion);
				}
	 	    	documento.setObservaciones(observaciones);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns the outcome fixed during construction; calling it never repeats the conversion.
	 */
	public boolean isValid() {
		return valid;
	}
	
}
