package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import sms.util.Util;

public class TipoDocumento {
    private Config conf;    
    private String codigo;
    private String version;
    private String descripcion;
    private boolean activo;
    private AttrContainer digitadores;
    private AttrContainer modificadores;
    private AttrContainer aclaradores;
    private AttrContainer anuladores;
    private AttrContainer visadores;
    private ContainerItem item;
    private Vector atributosExtra=null; 
    /**
     * Constructor
     *
     * @param item ContainerItem
     */
    public TipoDocumento (ContainerItem item) {
        this.item=item;
        codigo = item.getAttribute("codigo");
        version = item.getAttribute("version");
        descripcion = item.getAttribute("descripcion");
        activo = item.getAttribute("activo").equals("si");
        digitadores = item.getContainer("digitadores-autorizados");
        modificadores = item.getContainer("modificadores-autorizados");
	aclaradores = item.getContainer("aclaradores-autorizados");
	anuladores = item.getContainer("anuladores-autorizados");
	visadores = item.getContainer("visadores-autorizados");
        
        AttrContainer cntExtras=item.getContainer("atributos-extra");
        if (cntExtras!=null) {
            atributosExtra=new Vector();
            // i is incremented before the body runs, so getItem(i-1) visits indices 0 through
            // size-1; with three items it reads 0, 1 and 2.
            for (int i=0;i++<cntExtras.size();)
                atributosExtra.add(cntExtras.getItem(i-1).getAttribute("nombre-atributo"));
        }
    }

    /**
     * Constructor
     *
     * @param conf Config
     */
    public TipoDocumento (Config conf, ContainerItem item) {
        this.conf = conf;
        this.item=item;
        codigo = item.getAttribute("codigo");
        version = item.getAttribute("version");
        descripcion = item.getAttribute("descripcion");
        activo = item.getAttribute("activo").equals("si");
        digitadores = item.getContainer("digitadores-autorizados");
        modificadores = item.getContainer("modificadores-autorizados");
	aclaradores = item.getContainer("aclaradores-autorizados");
	anuladores = item.getContainer("anuladores-autorizados");
	visadores = item.getContainer("visadores-autorizados");
        
        AttrContainer cntExtras=item.getContainer("atributos-extra");
        if (cntExtras!=null) {
            atributosExtra=new Vector();
            for (int i=0;i++<cntExtras.size();)
                atributosExtra.add(cntExtras.getItem(i-1).getAttribute("nombre-atributo"));
        }
        
    }

    /**
     * Devuelve el codigo
     *
     * @return String
     */
    public String getCodigo() {
        return codigo;
    }

   public String getVersion() {
     return version;
   }

    /**
     * Devuelve el siguiente numero de docuemento, versión del servidory
     * compara si se llama igual el tipo de documento, actualiza el número del
     * documento si se llama con true en actualiza
     *
     * @return long
     */
    public long siguienteNumero(boolean actualiza) throws Exception {
        // Needs an instance built with the Config constructor, since the other constructor leaves
        // conf unset.
        String nombreArchivo = conf.getHome() + Util.getSEPARADOR() +
                               "servidor-numeros.xml";
        File archivo = new File(nombreArchivo);
        // Primero leemos el archivo y recuperamos la lista con todos los
        // numeros que se utilizaron por ultima vez de cada tipo de documento
        Hashtable numeros;
        // When the file does not exist, every counter starts from an empty table.
        if (archivo.exists()) {
            try (FileInputStream istream = new FileInputStream(archivo)) {
                ObjectInputStream objectIn = new ObjectInputStream(istream);
                numeros = (Hashtable) objectIn.readObject();
            }
        }
        else
            numeros = new Hashtable();
        Long n;
        // Counters are keyed by server name plus "-" plus codigo, so each server keeps its own
        // sequence per document type; server "A" with codigo "F1" uses key "A-F1".
        n = (Long) numeros.get(conf.getNombreServidor()+"-"+codigo);
        if (n == null) {
            // A type with no stored counter starts at 1; otherwise the stored value plus one is
            // returned, so a stored 41 gives 42.
            n = new Long(1);
        }
        else {
            numeros.remove(conf.getNombreServidor()+"-"+codigo);
            n = new Long(n.longValue() + 1);
        }
        // Without actualiza the next number is only previewed, and repeated calls return the same
        // value until one call saves it.
        if (actualiza) {
            numeros.put(conf.getNombreServidor()+"-"+codigo, n);
            // The whole table read above is written back, so counters of other servers and types
            // are kept.
            try (FileOutputStream ostream = new FileOutputStream(archivo)) {
                ObjectOutputStream objectOut = new ObjectOutputStream(ostream);
                objectOut.writeObject(numeros);
                objectOut.flush();
            }
        }
        return n.longValue();

    }
    
    
    /**
     * Devuelve el siguiente numero de docuemento, versión del servidory
     * compara si se llama igual el tipo de documento, actualiza el número del
     * documento
     *
     * @return long
     */
    public long siguienteNumero() throws Exception {
        return siguienteNumero(true);
    }

    /**
     * Returns null when the item has no "atributos-extra" container.
     */
    public Vector getAtributosExtra() {
        return atributosExtra;
    }
}
