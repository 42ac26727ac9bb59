/*
 * Reads a GR XML file through a documentWrapper, copies its root attributes and Items rows into a
 * JAXB Documento from gr.schema, validates it, and, when valid, writes it as formatted ISO-8859-1
 * XML under a mensajes folder named by the doc string. All work runs from the constructor, so
 * callers build the object and then read isValid for the outcome. Errors in the two loading steps
 * are only printed, so a partly filled Documento still reaches validation.
 */
package sms.validador;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import gr.schema.Documento;
import gr.schema.DocumentoType;
import gr.schema.ObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

public class GRv10 {

	/**
	 * Path of the source XML file that documentWrapper reads.
	 */
	private String file;
	/**
	 * Output file name under mensajes, also used to label each console message.
	 */
	private String doc;
	/**
	 * Result of validateRoot; it is set back to false if writing the valid document fails.
	 */
	private boolean valid = false;

	public GRv10(String file, String doc) {
		
		this.file = file;
		this.doc = doc;
		this.init();
	}
	
	/**
	 * Exceptions from loading, validation or marshalling are all caught here and reported through
	 * Start.pe instead of being thrown to the constructor's caller.
	 */
	private void init() {
		try {
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();
			documentWrapper dw = new documentWrapper(new File(this.file));
			
			// Root attributes must be loaded before validation, and cargaRoot also fetches the
			// emisor value from conf/emisor.xml.
			this.cargaRoot(documento, dw);
			this.cargaItems(documento, dw);
			
			JAXBContext jc = JAXBContext.newInstance("gr.schema");
			Validator v = jc.createValidator();
			// validateRoot checks the whole tree built by cargaRoot and cargaItems against the
			// gr.schema constraints.
			this.valid = v.validateRoot(documento);
			
			if (valid) {
				Marshaller m = jc.createMarshaller();
		        m.setProperty(Marshaller.JAXB_ENCODING,"ISO-8859-1");
	            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
	            
	            // The mensajes directory is created, with any missing parents, before the output
	            // stream opens, since FileOutputStream does not create directories.
	            if(!new File(Util.getPATH() + Util.getSEPARADOR()+"mensajes").exists())
		            new File(Util.getPATH() + Util.getSEPARADOR()+"mensajes").mkdirs();
	            
	            String xml = Util.getPATH() + Util.getSEPARADOR() + "mensajes" +Util.getSEPARADOR()+ doc;
	            // try-with-resources closes the stream even when marshal throws, and that
	            // exception then reaches the catch with valid still true.
	            try (FileOutputStream out = new FileOutputStream(xml)) {
	            	m.marshal(documento, out);
	            }
			}
		} catch (Exception e) {
			
			// valid is still false here only when the failure came before or during validation, so
			// the message reports a structure problem; otherwise the failure was in writing the
			// output.
			if(!this.valid) {
				Start.pe("\t=> ["+doc+"]: GR con Estructura Invalida.-");
				if(e.toString().indexOf(".Abort") != -1) {
					// For ".Abort" errors the message is cut from a fixed offset past the marker
					// and its final character is dropped.
					String msgError = e.toString().substring(e.toString().indexOf(".Abort")+19, e.toString().length()-1);
					Start.pe("\t+ " + msgError);
				}else{
					Start.pe("\t+ " + e.toString());
				}
				Start.pe("\t=> Moviendo documento ["+doc+"] a [SMS_Home\\xml\\invalidos].-\n\n");
				
			}else{
				Start.pe("\t=> ["+doc+"]: Error manipulando archivo. Posiblemente no tiene permisos necesarios.-\n\n");
				this.valid = false;
			}
			
		}
	}
	
	/**
	 * Each optional attribute is copied trimmed and only when present and non-empty, so blank
	 * attributes leave the field unset.
	 */
	private void cargaRoot(Documento documento,
			documentWrapper dw) {
		try{
			// Type and version are copied only when they equal "GR" and "1.0"; any other value
			// leaves the field unset for validation to judge.
			if(dw.getDocType().equals("GR"))
				documento.setTipo(dw.getDocType());
			if(dw.getVersion().equals("1.0"))
				documento.setVersion(dw.getVersion());
			// A missing or empty tipo-accion defaults to "I".
			if(dw.existAttribute("tipo-accion")&&!dw.getAttribute("tipo-accion").equals(""))
				documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
			else
				documento.setTipoAccion("I");
			if(dw.existAttribute("nro-manifiesto")&&!dw.getAttribute("nro-manifiesto").equals(""))
				documento.setNroManifiesto(dw.getAttribute("nro-manifiesto").trim());
			if(dw.existAttribute("fecha-recepcion")&&!dw.getAttribute("fecha-recepcion").equals(""))
				documento.setFechaRecepcion(dw.getAttribute("fecha-recepcion").trim());
			if(dw.existAttribute("viaje_vuelo")&&!dw.getAttribute("viaje_vuelo").equals(""))
				documento.setViajeVuelo(dw.getAttribute("viaje_vuelo").trim());
			if(dw.existAttribute("folio")&&!dw.getAttribute("folio").equals(""))
				documento.setFolio(dw.getAttribute("folio").trim());
			if(dw.existAttribute("conocimiento-embarque")&&!dw.getAttribute("conocimiento-embarque").equals(""))
				documento.setConocimientoEmbarque(dw.getAttribute("conocimiento-embarque").trim());
			if(dw.existAttribute("consignatario")&&!dw.getAttribute("consignatario").equals(""))
				documento.setConsignatario(dw.getAttribute("consignatario").trim());
			// The emisor is always set, falling back to "NO_DATA" when conf/emisor.xml gives no
			// usable value.
			documento.setEmisor(this.getRutEmisor());
			if(dw.existAttribute("pto-origen")&&!dw.getAttribute("pto-origen").equals(""))
				documento.setPtoOrigen(dw.getAttribute("pto-origen").trim());
			if(dw.existAttribute("bultos-documentados")&&!dw.getAttribute("bultos-documentados").equals(""))
				documento.setBultosDocumentados(dw.getAttribute("bultos-documentados").trim());
			if(dw.existAttribute("peso-documentado")&&!dw.getAttribute("peso-documentado").equals(""))
				documento.setPesoDocumentado(dw.getAttribute("peso-documentado").trim());
			if(dw.existAttribute("bultos-verificados")&&!dw.getAttribute("bultos-verificados").equals(""))
				documento.setBultosVerificados(dw.getAttribute("bultos-verificados").trim());
			if(dw.existAttribute("peso-verificado")&&!dw.getAttribute("peso-verificado").equals(""))
				documento.setPesoVerificado(dw.getAttribute("peso-verificado").trim());
			if(dw.existAttribute("estado-bulto")&&!dw.getAttribute("estado-bulto").equals(""))
				documento.setEstadoBulto(dw.getAttribute("estado-bulto").trim());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds one ItemType per ContainerItem in the Items container, in enumeration order; if there
	 * is no Items container, documento gets no items element.
	 */
	private void cargaItems(Documento documento,
			documentWrapper dw) {
		ObjectFactory objFactory = new ObjectFactory();
		try{
			if(dw.existContainer("Items")){
				DocumentoType.ItemsType items = objFactory.createDocumentoTypeItemsType();
				AttrContainer atc = dw.getContainer("Items");
				Enumeration enm = atc.getItems();
				while(enm.hasMoreElements()){
					ContainerItem ci = (ContainerItem) enm.nextElement();
					Properties prop = ci.getAttributes();
					DocumentoType.ItemsType.ItemType item = objFactory.createDocumentoTypeItemsTypeItemType();
					
					// Properties values are compared as objects to "", and String.valueOf turns
					// them into text before trimming.
					if(prop.containsKey("clase-bulto")&&!prop.get("clase-bulto").equals(""))
						item.setClaseBulto(String.valueOf(prop.get("clase-bulto")).trim());
					if(prop.containsKey("cantidad")&&!prop.get("cantidad").equals(""))
						item.setCantidad(String.valueOf(prop.get("cantidad")).trim());
					if(prop.containsKey("bodega")&&!prop.get("bodega").equals(""))
						item.setBodega(String.valueOf(prop.get("bodega")).trim());
					if(prop.containsKey("ubicacion")&&!prop.get("ubicacion").equals(""))
						item.setUbicacion(String.valueOf(prop.get("ubicacion")).trim());
					if(prop.containsKey("peso")&&!prop.get("peso").equals(""))
						item.setPeso(String.valueOf(prop.get("peso")).trim());
					if(prop.containsKey("observacion")&&!prop.get("observacion").equals(""))
						item.setObservacion(String.valueOf(prop.get("observacion")).trim());
					
					items.getItem().add(item);
				}
				documento.setItems(items);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unmarshals PATH/conf/emisor.xml with the emisor.schema context and returns its trimmed
	 * valorId, or "NO_DATA" when it is null, blank or the file cannot be read or parsed.
	 */
	private String getRutEmisor() {
		
		emisor.schema.Documento documento = null;
		
		try {
			JAXBContext jc = JAXBContext.newInstance( "emisor.schema" );
			Unmarshaller u = jc.createUnmarshaller();
			try (FileInputStream in = new FileInputStream(Util.getPATH() + "/conf/emisor.xml")) {
				documento = (emisor.schema.Documento) u.unmarshal(in);
			}
			
			if (documento.getValorId()==null||documento.getValorId().trim().equals(""))
				return "NO_DATA";
			else
				return documento.getValorId().trim();
			
		} catch (Exception e) {
			e.printStackTrace();
			return "NO_DATA";
		}
	}
	
	/**
	 * Meaningful only after the constructor has finished, since init sets the flag.
	 */
	public boolean isValid() {
		return this.valid;
	}
}
