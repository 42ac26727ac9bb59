/*
 * Everything runs at construction. init loads the source with documentWrapper, cargaRoot copies
 * root attributes onto a fresh JAXB Documento, a Validator checks the tree, and only a passing
 * tree is marshalled. Callers read isValid afterwards, which is true only when validation and the
 * write both succeeded.
 */
package sms.validador;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import documento.schema.Documento;
import documento.schema.ObjectFactory;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Start;
import sms.util.Util;

/**
 * Builds a "documento.schema" TIF 1.0 document from the source XML file, validates it and, only
 * when valid, writes it under the "mensajes" folder as the name given in doc.
 */
public class TIFv10 {

	private String file;
	private String doc;
	/**
	 * Holds the validateRoot result; the catch block resets it to false if the later write throws.
	 */
	private boolean valid = false;

	public TIFv10(String file, String doc) {
		
		this.file = file;
		this.doc = doc;
		this.init();
	}
	
	private void init() {
		try {
			ObjectFactory objFactory = new ObjectFactory();
			Documento documento = objFactory.createDocumento();
			documentWrapper dw = new documentWrapper(new File(this.file));
			
			this.cargaRoot(documento, dw);
			
			JAXBContext jc = JAXBContext.newInstance("documento.schema");
			Validator v = jc.createValidator();
			this.valid = v.validateRoot(documento);
			
			if (valid) {
				Marshaller m = jc.createMarshaller();
		        // Indented ISO-8859-1; FileOutputStream truncates an existing file of the same
		        // name.
		        m.setProperty(Marshaller.JAXB_ENCODING,"ISO-8859-1");
	            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
	            
	            if(!new File(Util.getPATH() + Util.getSEPARADOR()+"mensajes").exists())
		            new File(Util.getPATH() + Util.getSEPARADOR()+"mensajes").mkdirs();
	            
	            String xml = Util.getPATH() + Util.getSEPARADOR() + "mensajes" +Util.getSEPARADOR()+ doc;
	            try (FileOutputStream out = new FileOutputStream(xml)) {
	            	m.marshal(documento, out);
	            }
			}
		} catch (Exception e) {
			
			// The flag separates the two failure phases. False means reading, mapping or
			// validation threw, including validateRoot. True means validation passed and the
			// marshal or the file write failed.
			if(!this.valid) {
				Start.pe("\t=> ["+doc+"]: TIF con Estructura Invalida.-");
				if(e.toString().indexOf(".Abort") != -1) {
					// Prints the exception text from 19 characters past the start of .Abort, minus
					// its last character.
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
	 * Exceptions are printed and swallowed, so documento may be partly filled, and validation
	 * decides. Each attribute is copied only if present and non-empty, then trimmed, so a value of
	 * only spaces is stored as an empty string.
	 */
	private void cargaRoot(Documento documento,
			documentWrapper dw) {
		try{
			// Tipo and version are set only when they are this validator's own.
			if(dw.getDocType().equals("TIF"))
				documento.setTipo(dw.getDocType());
			if(dw.getVersion().equals("1.0"))
				documento.setVersion(dw.getVersion());
			if(dw.existAttribute("tipo-accion")&&!dw.getAttribute("tipo-accion").equals(""))
				documento.setTipoAccion(dw.getAttribute("tipo-accion").trim());
			if(dw.existAttribute("id-documento-servidor")&&!dw.getAttribute("id-documento-servidor").equals(""))
				documento.setIdDocumentoServidor(dw.getAttribute("id-documento-servidor").trim());
			if(dw.existAttribute("numero-referencia")&&!dw.getAttribute("numero-referencia").equals(""))
				documento.setNumeroReferencia(dw.getAttribute("numero-referencia").trim());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isValid() {
		return this.valid;
	}
}
