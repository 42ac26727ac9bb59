/*
 * Static helpers for building, rewriting and naming XML document files, validating Chilean R.U.T.
 * numbers, formatting dates and writing daily logs. Session values (nivel, mod, corr), the sender
 * prefix and the service name and URI are read once from version.properties when the class loads,
 * and getSenderId, getServiceName and getUri return them. File paths are built from the working
 * directory through getPATH and getSEPARADOR. File names carry reference numbers in a form where
 * listed punctuation becomes ".(code).", and transformaNombreArchivoANumeroRef turns it back. Most
 * methods catch exceptions and print them rather than throw, so callers get null, an empty value
 * or an unchanged file instead.
 */
package sms.util;

import emisor.schema.ObjectFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Validator;

import sms.soap.Documento;

public class Util {
	
	/**
	 * PATH and SEPARADOR are refreshed on every call of their getters. nivel, mod and corr are the
	 * defaults for the three session parts of the sender id, replaced by sms.nivel, sms.mod and
	 * sms.corr when those keys are present.
	 */
	private static String PATH, SEPARADOR, nivel = "1", mod = "0", corr = "20";
	private static String senderPrefix = "SMS_CL"; // default value
	private static String serviceName = "/SmdtWS/SmdtService.jws"; // default value
	private static String uri = "urn:aduana:Documentos"; // default value
	/**
	 * Filled once during class initialisation by loadBuildProperties. After that it is only read,
	 * through getAppVersion and getBuildProperty.
	 */
	private static Properties buildProperties = new Properties();
	private static final String BUILD_PROPERTIES_FILE = "version.properties";

	/**
	 * Characters that transformaNumeroRefANombreArchivo writes as ".(decimal code)." and that
	 * transformaACaracter looks up by code.
	 */
	private static char[] conv;

	static {
		// The static block comes after the field initialisers, so the defaults above are already
		// set when loadBuildProperties passes them to getProperty as fallbacks.
		loadBuildProperties();
		conv = new char[] {'-','/','*','+','?',':','\\','=',',',';','\'','"','[',']','%','&','_'};
	}
	
	private static void loadBuildProperties() {
		try {
			// A version.properties in the working directory takes precedence. The classpath
			// resource is read only when that file does not exist.
			File propertiesFile = new File(getPATH(), BUILD_PROPERTIES_FILE);
			if (propertiesFile.exists()) {
				FileReader reader = new FileReader(propertiesFile);
				buildProperties.load(reader);
				reader.close();
			} else {
				InputStream stream = Util.class.getClassLoader()
						.getResourceAsStream(BUILD_PROPERTIES_FILE);
				if (stream != null) {
					buildProperties.load(stream);
					stream.close();
				}
			}
			// Session info
			 nivel = buildProperties.getProperty("sms.nivel", nivel);
			 mod = buildProperties.getProperty("sms.mod", mod);
			 corr = buildProperties.getProperty("sms.corr", corr);
			
			// Sender prefix
			senderPrefix = buildProperties.getProperty("sender.prefix", senderPrefix);
			// Service
			serviceName = buildProperties.getProperty("service.name", serviceName);
			uri = buildProperties.getProperty("service.uri", uri);
		} catch (Exception e) {
			// Defaults apply. Do not fail at startup due to properties issues.
		}
	}

	/**
	 * Returns the application version as defined in version.properties.
	 * Falls back to a default if missing.
	 */
	public static String getAppVersion() {
		return buildProperties.getProperty("app.version", "1.0.20");
	}

	/** Returns the configured Sender prefix. */
	public static String getSenderPrefix() {
		return senderPrefix;
	}
	
	/** Returns full Sender Id as "{prefix}-{nivel}.{mod}.{corr}". */
	public static String getSenderId() {
		// With no properties loaded this gives "SMS_CL-1.0.20".
		return getSenderPrefix() + "-" + getNivel() + "." + getMod() + "." + getCorr();
	}

	/** Generic accessor for build-time properties. */
	public static String getBuildProperty(String key, String defaultValue) {
		return buildProperties.getProperty(key, defaultValue);
	}

	/**
	 * The working directory is resolved again on each call. If that fails, the last stored value
	 * is returned, which is null if no call has succeeded yet.
	 */
	public static String getPATH(){
		try{
			File file = new File(".");
			PATH = file.getCanonicalPath();
		}catch(Exception e){
			e.printStackTrace();
		}
		return PATH;
	}

	public static String getSEPARADOR(){
		try{
			SEPARADOR = String.valueOf(File.separatorChar);
		}catch(Exception e){
			e.printStackTrace();
		}
		return SEPARADOR;
	}
	
	/**
	 * Getter para Correlativo
	 */
	public static String getCorr() {
		return corr;
	}
	/**
	 * Get Modulo
	 */
	public static String getMod() {
		return mod;
	}
	/**
	 * Getter para Nivel
	 */
	public static String getNivel() {
		return nivel;
	}

	/** Name of the SmdtWS service (e.g. /SmdtWS/SmdtService.jws). */
	public static String getServiceName() {
		return serviceName;
	}

	/** Base URI of the SmdtWS service (e.g. urn:aduana:Documentos). */
	public static String getUri() {
		return uri;
	}

	public static String[] getListado(String file){
		Vector vct = new Vector();
		String[] listado = null;
		BufferedReader entrada=null;
		String texto = new String();
		String s = new String();
		try{
			FileReader fr = new FileReader(getPATH()+getSEPARADOR()+"src"+getSEPARADOR()+"maritimo"+getSEPARADOR()+"util"+getSEPARADOR()+"properties"+getSEPARADOR()+file);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s;
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto,";");
			while (st.hasMoreTokens()) {
				String token= st.nextToken();
				vct.add(token);
			}
			listado = new String[vct.size()];
			for(int i=0;i<vct.size();i++) listado[i] = (String)vct.get(i);
		}catch(Exception e){
			e.printStackTrace();
		}
	return listado;
	}
	
	/**
	 * Passing 1 moves the time back five minutes and wraps the minutes and hours, so 14:03 gives
	 * " 13:58" and 00:02 gives " 23:57".
	 * The result always starts with a space.
	 */
	public static String getActualTime(int min){
		Calendar cal = Calendar.getInstance();
		int hora = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		if(min==1){ 
			if(m>=5) m=m-5;
			else{
				hora=(hora+23)%24;
				switch(m){
					case 0:
						m=55;
						break;
					case 1:
						m=56;
						break;
					case 2:
						m=57;
						break;
					case 3:
						m=58;
						break;
					case 4:
						m=59;
						break;
				}
			}
		}
		// Only minutes are zero-padded, so 9:07 gives " 9:07". Any min other than 1 leaves the
		// current time unchanged.
		String minutos = String.valueOf(m);
		if(minutos.length()==1) minutos = "0"+minutos;
		String time = " "+hora+":"+minutos;
		return time;
	}

	/**
	 * Formats c as dd-MM-yyyy, with the zero-based Calendar month raised by one, then adds a time
	 * part chosen by tpHora from 1 to 4. Any other tpHora returns "".
	 */
	public static String getDate(int tpHora,Calendar c){
		int d = c.get(Calendar.DAY_OF_MONTH);
		int m = c.get(Calendar.MONTH);
		m+=1;
		int anno = c.get(Calendar.YEAR);
		String dia = String.valueOf(d);
		String mes = String.valueOf(m);
		if(dia.length()==1) dia="0"+dia;
		if(mes.length()==1) mes="0"+mes;
		String fc = "";
		switch(tpHora){ 
			case 1:
				// getActualTime already starts with a space, so cases 1 and 4 put two spaces
				// between the date and the time.
				fc = dia+"-"+mes+"-"+anno+" "+getActualTime(0);
				break;
			case 2:
				fc = dia+"-"+mes+"-"+anno+" "+"23:59";
				break;
			case 3:
				fc = dia+"-"+mes+"-"+anno;
				break;
			case 4:
				fc = dia+"-"+mes+"-"+anno+" "+getActualTime(1);
				break;
		}
		return fc;
	}

	/**
	 * Writes a cancellation document (tipo-accion N) of type GA to
	 * mensajes/SNA-GA-2.0-<nroRef>.xml in ISO-8859-1. The values are inserted into the XML exactly
	 * as passed.
	 */
	public static void envioAnulacionGA(String nroRef,String idDocServ,String contenido){
		BufferedWriter bw=null;
		PrintWriter salida=null;
			try{
			bw = new BufferedWriter(new FileWriter(getPATH()+getSEPARADOR()+"mensajes"+getSEPARADOR()+"SNA-GA-2.0-"+nroRef+".xml", ISO_8859_1));
			salida = new PrintWriter(bw);
			salida.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
			salida.println("<Documento tipo='GA' version='2.0'>");
			salida.println("<tipo-accion>N</tipo-accion>");
			salida.println("<id-documento-servidor>"+idDocServ+"</id-documento-servidor>");
			salida.println("<numero-referencia>"+nroRef+"</numero-referencia>");
			// An empty contenido leaves the contenido element out.
			if(!contenido.equals("")) salida.println("<contenido>"+contenido+"</contenido>");
			salida.println("</Documento>");
			salida.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same layout as envioAnulacionGA, but with type MFTOA and file name
	 * SNA-MFTOA-2.0-<nroRef>.xml.
	 */
	public static void envioAnulacionMA(String nroRef,String idDocServ,String contenido){
		BufferedWriter bw=null;
		PrintWriter salida=null;
			try{
			bw = new BufferedWriter(new FileWriter(getPATH()+getSEPARADOR()+"mensajes"+getSEPARADOR()+"SNA-MFTOA-2.0-"+nroRef+".xml", ISO_8859_1));
			salida = new PrintWriter(bw);
			salida.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
			salida.println("<Documento tipo='MFTOA' version='2.0'>");
			salida.println("<tipo-accion>N</tipo-accion>");
			salida.println("<id-documento-servidor>"+idDocServ+"</id-documento-servidor>");
			salida.println("<numero-referencia>"+nroRef+"</numero-referencia>");
			if(!contenido.equals("")) salida.println("<contenido>"+contenido+"</contenido>");
			salida.println("</Documento>");
			salida.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies fileOriginal to fileCopia line by line in ISO-8859-1. A missing file prints a
	 * message, and other IOExceptions are ignored without output.
	 */
	public static void newFile(String fileOriginal,String fileCopia){
		BufferedReader entrada=null;
		String texto = new String();
		String s = new String();
		BufferedWriter bw=null;
		PrintWriter salida=null;
		try{
			FileReader fr = new FileReader(fileOriginal, ISO_8859_1);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s+"\n";
			entrada.close();
			// StringTokenizer skips empty tokens, so blank lines are not copied. Lines are written
			// back with the platform line separator.
			StringTokenizer st = new StringTokenizer(texto,"\n");
			bw = new BufferedWriter(new FileWriter(fileCopia, ISO_8859_1));
			salida = new PrintWriter(bw);
			while (st.hasMoreTokens()){
				salida.println(st.nextToken());
			}
			salida.close();
		}catch(FileNotFoundException fnfex){
			System.out.println("Archivo no encontrado: " + fnfex);
		}catch(IOException e){
		}
	}

	/**
	 * The boolean that File.delete returns is ignored, so a failed delete is not reported.
	 */
	public static void deleteFile(String file){
		try{
			if(new File(file).exists()){
				System.gc();
				new File(file).delete();
			}
		}catch(Exception e){	
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the direct entries of the named directory under the working directory. A
	 * subdirectory that still holds files is not removed, because File.delete fails on non-empty
	 * directories.
	 */
	public static void cleanDir(String nmDir){	
		try{
			File dir = new File(getPATH()+getSEPARADOR()+nmDir);
			File[] files = dir.listFiles();
			if(files != null){
				for(int i=0;i<files.length;i++){
					System.gc();
					files[i].delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void cleanAndDeleteDir(String nmDir){
		try{
			File dir = new File(getPATH()+getSEPARADOR()+nmDir);
			File[] files = dir.listFiles();
			if(files != null){
				for(int i=0;i<files.length;i++){ 
					System.gc();
					files[i].delete();
				}
			}
			// This succeeds only if every entry was removed by the loop above.
			dir.delete();
		}catch(Exception e){ 
			e.printStackTrace(); 
		}		
	}
	/**
	 * Método para validar un R.U.T. en tipo <code>boolean</code>
	 * donde debe ingresar el campo <code>String</code> tpId
	 * verificando si dicho R.U.T. es o no válido.
	 * @param tpId <code>String</code> rut
	 * @return <code>boolean</code> true/false depende de la validez del rut
	 */
	public static boolean isRutValido(String tpId){
		// Removes every '.' and '-', so "12.345.678-5" becomes "123456785". The last character is
		// then the check digit and the rest is the body.
		while(tpId.indexOf(".")!=-1 || tpId.indexOf("-")!=-1){
			if(tpId.indexOf(".")!=-1){
				String inicio = tpId.substring(0,tpId.indexOf("."));
				String fin = tpId.substring(tpId.indexOf(".")+1,tpId.length());
				tpId = inicio+fin;
			}
			if(tpId.indexOf("-")!=-1){
				String inicio = tpId.substring(0,tpId.indexOf("-"));
				String fin = tpId.substring(tpId.indexOf("-")+1,tpId.length());
				tpId = inicio+fin;
			}
		}
		String rut = new String();
		String dv = new String();
		int largo = tpId.length();
		// Fewer than two characters after stripping cannot hold both a body and a check digit.
		if( largo < 2 ) return false;
		if( largo > 2 ) rut = tpId.substring(0, largo -1);
		else rut = String.valueOf(tpId.charAt(0));
		dv = String.valueOf(tpId.charAt(largo-1));
		if(validaDV(dv)){
			String dvr = "0";
			int suma = 0;
			int mul = 2;
			// Weights 2 to 7 repeat from the rightmost digit. For 12345678 the sum is
			// 16+21+24+25+24+21+4+3=138, and 138 % 11 = 6 gives check digit 11-6 = 5. Any
			// non-digit in the body returns false.
			for(int i=rut.length()-1; i >=0; i--){
				int digito = Character.digit(rut.charAt(i), 10);
				if(digito < 0) return false;
				suma = suma + digito*mul;
				if(mul == 7) mul = 2;
				else mul++;
			}
			int res = suma % 11;
			// A remainder of 1 would give 10, which is written as "k". A remainder of 0 gives "0".
			if (res == 1) dvr = "k";
			else if(res == 0) dvr = "0";
			else{
				int dvi = 11-res;
				dvr = dvi + "";
			}
			// The check digit is compared in lower case, so "K" and "k" both match.
			if(!dvr.equals(dv.toLowerCase())) return false;
            return true;
      	}else return false;
	}

	/**
	 * Accepts a single decimal digit or k/K. Anything else makes isRutValido return false before
	 * the sum is computed.
	 */
	private static boolean validaDV(String dv){
		if(dv.equals("0")||dv.equals("1")||dv.equals("2")||dv.equals("3")||dv.equals("4")
		||dv.equals("5")||dv.equals("6")||dv.equals("7")||dv.equals("8")||dv.equals("9")
		||dv.equals("k")||dv.equals("K")) return true;
		return false;
	}

	/**
	 * Replaces only the first '-' with ".(45).", the code of '-', which is the form
	 * transformaNumeroRefANombreArchivo produces. "AB-1-2" gives "AB.(45).1-2".
	 */
	public static String getNmDoc(String nrRef){
		String nmGuia = "";
		if(nrRef.indexOf("-")!=-1){
			nmGuia=nrRef.substring(0,nrRef.indexOf("-"))+".(45)."+nrRef.substring(nrRef.indexOf("-")+1,nrRef.length());
		} else {
			nmGuia=nrRef;
		}
		return nmGuia;
	}

	/**
	 * Each character found in conv becomes ".(code).", so "AB-1" gives "AB.(45).1". Other
	 * characters are copied unchanged.
	 */
	public static String transformaNumeroRefANombreArchivo(String numeroRef){
		StringBuffer ret = new StringBuffer("");
		for(int i=0; i<numeroRef.length();i++){
			char c = numeroRef.charAt(i);
			boolean convertido = false;
			for(int j=0;j<conv.length;j++){
				// A '<' or '>' anywhere in numeroRef makes the whole result null.
				if(c=='<' || c=='>'){
					// Condición de error
					return null;
				}
				if(c==conv[j]) {
					convertido = true;
					String conversion = ".("+(int)c+").";
					ret.append(conversion);
					break;
				}
			}
			if(!convertido)
				ret.append(c);
		}
		return ret.toString();
	}

	/**
	 * Reverses transformaNumeroRefANombreArchivo: "AB.(45).1" gives "AB-1". Any numeric code is
	 * turned back into a character, not only those in conv.
	 */
	public static String transformaNombreArchivoANumeroRef(String nombreArchivo){
		StringBuffer ret = new StringBuffer("");
		int i=0;
		int p=nombreArchivo.indexOf(".(");
		while(p>=0){
			ret.append(nombreArchivo.substring(i,p));
			int p2 = nombreArchivo.indexOf(").", p);
			char c = 0;
			if(p2>0){
				i = p2+2;
				String stCod = nombreArchivo.substring(p+2,p2);
				try {
					// A code that is not an integer, such as ".(x).", makes the method return the
					// fixed text "NOMBRE DE ARCHIVO INVALIDO".
					int cod = Integer.valueOf(stCod).intValue();
					c = (char) cod;
					ret.append(c);
				} catch (Exception E){
					E.printStackTrace();
					return "NOMBRE DE ARCHIVO INVALIDO";
				}
			} else {
				// Without a closing ")." the rest is kept as it is.
				i = p;
				break;
			}
			p=nombreArchivo.indexOf(".(",i);
		}
		ret.append(nombreArchivo.substring(i));
		return ret.toString();
	}

	/**
	 * Looks up num among the codes in conv and returns that character as a one-character string.
	 */
	public static String transformaACaracter(int num){
		Character caracter = null;
		for(int j=0;j<conv.length;j++){
			if(num==conv[j]) caracter = new Character(conv[j]);
		}
		return caracter.toString();
	}

	/**
	 * Rewrites file in place in ISO-8859-1, renaming the opening and closing tags oldTag to
	 * newTag. Blank lines are dropped.
	 */
	public static void setNuevoTag(String oldTag,String newTag,String file){
		BufferedReader entrada=null;
		BufferedWriter bw=null;
		PrintWriter newFile=null;
		String texto = new String();
		String s = new String(); 
		try{
			FileReader fr = new FileReader(file, ISO_8859_1);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s+"\n";			 
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto,"\n");
			bw = new BufferedWriter(new FileWriter(file, ISO_8859_1));
			newFile = new PrintWriter(bw);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// The line is cut to the text before its first '<' plus the new tag, so anything
				// after the tag on the same line is lost. "  <a>x</a>" becomes "  <b>", so this
				// suits files where each tag sits on its own line.
				if(token.indexOf("<"+oldTag+">")!=-1)
					token = token.substring(0, token.indexOf("<"))+"<"+newTag+">";
				if(token.indexOf("</"+oldTag+">")!=-1)
					token = token.substring(0, token.indexOf("<"))+"</"+newTag+">";
				newFile.println(token);
			}
			newFile.close();
		}catch(FileNotFoundException fnfex){
			System.out.println("Archivo no encontrado: " + fnfex);
		}catch(IOException e){
		}
	}

	/**
	 * Rewrites file in place with the same non-blank lines, using ISO-8859-1 and platform line
	 * endings.
	 */
	public static void reBuildFile(String file){
		BufferedReader entrada=null;
		BufferedWriter bw=null;
		PrintWriter newFile=null;
		String texto = new String();
		String s = new String(); 
		try{
			FileReader fr = new FileReader(file, ISO_8859_1);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s+"\n";
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto,"\n");
			bw = new BufferedWriter(new FileWriter(file, ISO_8859_1));
			newFile = new PrintWriter(bw);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				newFile.println(token);
			}
			newFile.flush();
			newFile.close();
		}catch(FileNotFoundException fnfex){
			System.out.println("Archivo no encontrado: " + fnfex);
		}catch(IOException e){
		}
	}

	/**
	 * Returns the zero-based position of selected among the ';'-separated entries of the
	 * properties file. If there is no match it returns the count of entries read; after an
	 * exception it returns the count reached so far.
	 */
	public static int getSelected(String selected,String nmPropertie){	
		int select=0;
		BufferedReader entrada=null;
		String texto = new String();
		String s = new String();
		try{
			FileReader fr = new FileReader(getPATH()+getSEPARADOR()+"src"+getSEPARADOR()+"maritimo"+getSEPARADOR()+"util"+getSEPARADOR()+"properties"+getSEPARADOR()+nmPropertie);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s+";";
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto,";");
			while (st.hasMoreTokens()) {
				String token= st.nextToken();
				if(token.equals(selected)) return select;
				select+=1;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return select;
	}
	
	/**
	 * Rewrites file in place, inserting marca as a new line after the fourth non-blank line. Files
	 * with fewer than four non-blank lines get no mark.
	 */
	public static void marcaDocEnviado(String file,String marca){
		BufferedReader entrada=null;
		BufferedWriter bw=null;
		PrintWriter newFile=null;
		String texto = new String();
		String s = new String();
		try{
			FileReader fr = new FileReader(file, ISO_8859_1);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s+"\n";
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto,"\n");
			bw = new BufferedWriter(new FileWriter(file, ISO_8859_1));
			newFile = new PrintWriter(bw);
			int cont=0;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				newFile.println(token);
				if(cont==3) newFile.println(marca);
				cont++;
			}
			newFile.close();
		}catch(FileNotFoundException fnfex){
			System.out.println("Archivo no encontrado: " + fnfex);
		}catch(IOException e){
		}
	}
	
	/**
	 * Rewrites file in place without any piece containing marca as a substring, and returns true
	 * if at least one piece was removed. A missing file returns false.
	 */
	public static boolean deleteMarcaDocEnviado(String file,String marca){
		BufferedReader entrada=null;
		BufferedWriter bw=null;
		PrintWriter newFile=null;
		String texto = new String();
		String s = new String();
		boolean conMarca=false;
		try{
			FileReader fr = new FileReader(file, ISO_8859_1);
			entrada = new BufferedReader(fr);
			while((s=entrada.readLine())!=null) texto+= s+";";
			entrada.close();
			StringTokenizer st = new StringTokenizer(texto,";");
			bw = new BufferedWriter(new FileWriter(file, ISO_8859_1));
			newFile = new PrintWriter(bw);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if(token.indexOf(marca)==-1) newFile.println(token);
				else conMarca=true;
			}
			newFile.close();
		}catch(FileNotFoundException fnfex){
			System.out.println("Archivo no encontrado: " + fnfex);
		}catch(IOException e){
		}
		return conMarca;
	}
	
	/**
	 * Appends msg to log/smsLog-ddMMyyyy.log under the working directory, one file per day,
	 * creating the folder and file when needed.
	 */
	public static void creaLog(String msg){
		try {
			DateFormat df = new SimpleDateFormat("ddMMyyyy");
			String date = df.format(new Date());
			File logFolder = new File(getPATH()+getSEPARADOR()+"log");
			if(!logFolder.exists()) logFolder.mkdirs();
			File logFile = new File(getPATH()+getSEPARADOR()+"log"+getSEPARADOR()+"smsLog-"+date+".log");
			if(!logFile.exists()) logFile.createNewFile();
			FileWriter out = new FileWriter(logFile.getCanonicalPath(),true);
			out.write(msg+"\n");
			out.flush();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void creaLog(LogDTO log){
		try {
			DateFormat df = new SimpleDateFormat("ddMMyyyy");
			String date = df.format(new Date());
			File logFolder = new File(getPATH()+getSEPARADOR()+"log");
			if(!logFolder.exists()) logFolder.mkdirs();
			File logFile = new File(getPATH()+getSEPARADOR()+"log"+getSEPARADOR()+"dataLog-"+date+".txt");
			if(!logFile.exists()) logFile.createNewFile();
			FileWriter out = new FileWriter(logFile.getCanonicalPath(),true);
			// Writes the eleven fields of log on one line, separated and ended by ';', to the
			// daily dataLog-ddMMyyyy.txt file.
			out.write(log.getNroReferencia()+";"+log.getFhInicio()+";"+log.getFhTermino()+";"
					+log.getTpoProceso()+";"+log.getTotMemoria()+";"+log.getMemInicio()+";"+
					log.getMemTermino()+";"+log.getMemUsada()+";"+log.getTpDocumento()+";"+
					log.getTpRutina()+";"+log.getTpAccion()+";\n");
			out.flush();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getMemoria(){
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		double pctFree = (double)freeMem / (double)totalMem;
		// The percentage is truncated and measured against the current heap size, not the maximum:
		// 30 free of 120 total gives 25.
		long pFree = (int)(100 * pctFree);
		return "DATA: "+pFree+"% free , total = "+totalMem+" , free = "+freeMem;
	}

	/**
	 * fileSrc is expected as server-type-version-reference.ext. The NoSuchElementException from
	 * fewer than three '-' is thrown to the caller, because the tokenizer calls sit outside the
	 * try.
	 */
	public static String creaNmArchivo(Documento documento){
		StringTokenizer nmArchivo = new StringTokenizer(documento.getFileSrc(),"-");
		String server =  nmArchivo.nextToken();
		String tpDoc =  nmArchivo.nextToken();
		String version =  nmArchivo.nextToken();
		String nrRef = new String();
		try{
			String nmFile = documento.getFileSrc();
			// Drops the first three '-'-separated fields, then cuts at the last '.'.
			// "S-GA-2.0-AB-1.xml" gives "AB-1" and then "S-GA-2.0-AB.(45).1.xml". If nothing
			// follows a '.', nrRef stays empty.
			for(int i=0;i<3;i++) nmFile = nmFile.substring(nmFile.indexOf("-")+1);
			nrRef = nmFile.substring(0,nmFile.lastIndexOf("."));
			nrRef = transformaNumeroRefANombreArchivo(nrRef);
		}catch(Exception e){
			e.printStackTrace();
		}
		return server+"-"+tpDoc+"-"+version+"-"+nrRef+".xml";
	}
	
	/**
	 * Builds the emisor document from the Hashtable at index 1 of emisorData. With fewer than two
	 * elements it writes a document marked NO_DATA instead.
	 */
	public static void creaEmisorConf(Vector emisorData){
		try{
			ObjectFactory objFactory = new ObjectFactory();
			emisor.schema.Documento documento = objFactory.createDocumento();
			if(!emisorData.isEmpty() && emisorData.size()>1){
				Hashtable ht = (Hashtable)emisorData.get(1);
				documento.setCodPais((String)ht.get("cdPais"));
				if(ht.get("direccion")!=null && !ht.get("direccion").equals("")) documento.setDireccion((String)ht.get("direccion"));
				documento.setNacionalidad((String)ht.get("nacionalidad"));
				documento.setNombre((String)ht.get("nombre"));
				documento.setTipo("SMS");
				documento.setTipoId((String)ht.get("tpId"));
				documento.setValorId((String)ht.get("valorId"));
				documento.setVersion("1.0");
			}else{
				documento.setTipo("SMS");
				documento.setObservacion("NO_DATA");
				documento.setVersion("1.0");
			}
			JAXBContext jc = JAXBContext.newInstance("emisor.schema");
			Validator v = jc.createValidator();
			// The file is written only when JAXB validation passes. An invalid document leaves any
			// existing conf/emisor.xml untouched and reports nothing.
			boolean valid = v.validateRoot(documento);
			if (valid){
				Marshaller m = jc.createMarshaller();
				m.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
				m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				// The conf folder must already exist, because FileOutputStream does not create
				// directories.
				String xml = getPATH()+"/conf/emisor.xml";
				try (FileOutputStream out = new FileOutputStream(xml)) {
					m.marshal(documento, out);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
}
