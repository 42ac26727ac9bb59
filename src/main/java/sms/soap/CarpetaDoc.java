/*
 * Keeps documents as XML files in one directory on disk and answers questions about that
 * directory's contents. The constructor creates the directory. The lookup methods build expected
 * file names from a Documento's fields and check for them on disk. mueveDocumento writes a
 * document's XML into the directory under a name that does not collide with an existing file,
 * deletes its previous file, and then rebinds the document to this folder and its new file.
 * getDocumentos parses every file back into Documento objects and moves unreadable ones aside.
 */
package sms.soap;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import sms.util.Util;

/**
 * Carpeta de trabajo que guarda documentos en un directorio
 */
public class CarpetaDoc extends Carpeta {
    /**
     * Directory backing this folder; every file name used below is built by appending the
     * separator and a file name to it.
     */
    private String path;
    
    /**
     * Creates the directory, including parents, when it does not exist; a failure is only printed,
     * so the folder can exist without a usable directory.
     */
    public CarpetaDoc(String nombre, String directorio) {
        super(nombre);
        path = directorio;
        File d = new File(path);
        if (!d.exists()) {
            try {
                d.mkdirs();
            } catch (Exception E) {
                System.err.println("\tERROR: No se puede crear el directorio " + path + ":" + E.getMessage());
            }
        }
    }
    
    public void borraCarpetaDoc() {
    }
    
    public String getPath() {
        return path;
    }
    
    @Override
    public long getNumeroElementos() {
        // Counts every entry, subdirectories and non-XML files included; any failure, such as a
        // listing that cannot be read, yields 0.
        try {
            return new File(getPath()).list().length;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * True only when a file with exactly the document's generated name is present, so the same
     * reference with different extra info does not match.
     */
    public boolean contieneDocumento(Documento documento) throws Exception {
        File f = new File(this.getPath() + Util.getSEPARADOR() + documento.getNombreArchivo());
        return f.exists();
    }
    
    /**
     * Matching is case-insensitive and by substring: the name must contain "server-type-version-"
     * and the encoded reference followed by "." or "-". For reference "12", both
     * "srv-fac-2-12.xml" and "srv-fac-2-12-(x).xml" match, but "srv-fac-2-123.xml" does not.
     */
    public boolean contieneNumeroReferencia(Documento documento) throws Exception {
        String part1 = (documento.getCodigoServidor() + "-" + documento.getCodigoTipoDocumento() + "-" + documento.getVersionTipoDocumento() + "-");
        String part2 = ("-" + Documento.transformaNumeroRefANombreArchivo(documento.getNumeroReferencia()));
        
        final String nombre1 = part1.toLowerCase();
        final String nombre2A = part2.toLowerCase() + ".";
        final String nombre2B = part2.toLowerCase() + "-";
       
        File dir = new File(this.getPath());
        String[] found = dir.list(new FilenameFilter() {
            public boolean accept(File d, String fileName) {
                String name = fileName.toLowerCase();
                return name.endsWith(".xml") && name.indexOf(nombre1) >= 0 && (name.indexOf(nombre2A) >= 0 || name.indexOf(nombre2B) >= 0);
            }
        });
        
        return found.length > 0;
    }
    
    public void mueveDocumento(Documento documento) throws Exception {
        mueveDocumento(documento, false);
    }
    
    /**
     * With sobreEscribe true, an existing file of the same name is replaced; otherwise a free
     * alternative name is chosen first.
     */
    public void mueveDocumento(Documento documento, boolean sobreEscribe) throws Exception {
        File f = new File(this.getPath() + Util.getSEPARADOR() + documento.getNombreArchivo());
        
        //si el nombre del archivo destino ya existe, se trata de poner un nombre alternativo,
        //con la carpeta y el contador como info extra, para que siga siendo un documento:
        if (f.exists() && !sobreEscribe) {
            try {
                int i = 0;
                f = null;
                String nombre = documento.getNombreArchivo();
                do {
                    i++;
                    // Strips the four-character ".xml" and tries counters from 1. For
                    // "srv-fac-2-12.xml" in folder "Salida", the first try is
                    // "srv-fac-2-12-(Salida-1).xml".
                    f = new File(this.getPath() + Util.getSEPARADOR() + nombre.substring(0, nombre.length() - 4) + "-(" + this.getNombre() + "-" + i + ").xml");
                } while (f.exists());
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
        
        File archivoOriginal = documento.getArchivoOrigen();
        boolean agrego = false;
        boolean borro = false;
       
        // The original is deleted only after the new file is saved, and only when the two
        // canonical paths differ, so moving a document onto its own file does not delete it.
        try {
            documento.getDocXML().saveToFile(f);
            agrego = true;
            
            // Borra el archivo original, si existe y el archivo original no es el mismo
            // archivo dentro de la carpeta
           
            if (archivoOriginal != null && (!archivoOriginal.getCanonicalPath().equals(f.getCanonicalPath()))) {
                
                System.gc();
                archivoOriginal.delete();
               
            }
        } catch (Exception E) {
            // Reached after a successful save only when the delete step itself failed; nothing is
            // deleted when the save failed.
            if (agrego && !borro) {
                System.gc();
                documento.getArchivoOrigen().delete();
            }
            // Only the message is kept; the original exception and its stack trace are not passed
            // on.
            throw new Exception(E.getMessage());
        }
        borro = true;
        
        // The document is rebound only after a successful move, so later name lookups read the new
        // file.
        documento.setCarpeta(this);
        documento.setArchivoOrigen(f);
    }
    
    public int getNumeroDocumentos() {
        File dir = new File(this.getPath());
        // Counts only regular files ending in ".xml", in any letter case, unlike
        // getNumeroElementos.
        File[] d = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return !f.isDirectory() && (f.getName().toLowerCase()).endsWith(".xml");
            }
        });
        return d.length;
    }
    
    public Documento[] getDocumentos() {
        File dir = new File(this.getPath());
        // Takes every non-directory file, whatever its extension, so each one must parse as a
        // Documento.
        File[] d = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return !f.isDirectory();
            }
        });
        if (d == null)
            return new Documento[0];
        Documento[] ret = new Documento[d.length];
        for (int i = 0; i < d.length; i++) {
            try {
                ret[i] = new Documento(d[i], this);
            } catch (Exception E) {
                // A file that cannot be parsed leaves a null slot in the returned array, so
                // callers must skip nulls.
                ret[i] = null;
                try {
                    System.err.println("\tError recorriendo documentos en la carpeta " + this);
                    System.err.println("\tNo se reconoce el archivo " + d[i].getCanonicalPath() + " como un documento valido");
                    System.err.println(E.getMessage());
                   
                    // Unparseable files are copied into xml/invalidos under the application path,
                    // created if needed, and then deleted from this folder.
                    if (!(new File(Util.getPATH() + Util.getSEPARADOR() + "xml" + Util.getSEPARADOR() + "invalidos")).exists()) {
                        (new File(Util.getPATH() + Util.getSEPARADOR() + "xml" + Util.getSEPARADOR() + "invalidos")).mkdirs();
                    }
                    Util.newFile(d[i].getCanonicalPath(), Util.getPATH() + Util.getSEPARADOR() + "xml" + Util.getSEPARADOR() + "invalidos" + Util.getSEPARADOR() + d[i].getName());
                    Util.deleteFile(d[i].getCanonicalPath());
                    System.err.println("\t=> Moviendo documento [" + d[i].getName() + "] a [" + Util.getPATH() + "\\xml\\invalidos].-\n\n");
                } catch (Exception E3) {
                    System.err.println(E3.getMessage());
                }
            }
        }
        return ret;
    }

}
