package sms.soap;

/**
 * Carpeta de trabajo con un nombre; CarpetaDoc la guarda en un directorio
 */
public abstract class Carpeta {
    private String nombre;

    public Carpeta(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public abstract long getNumeroElementos();
}
