/*
 * STAND-IN: a small working replacement of the XML document library ProcesadorDocumentos.XMLHelpers,
 * which no registry serves. Written from the calls that SMS makes, with only those members.
 * A container is a named list of items.
 */
package ProcesadorDocumentos.XMLHelpers;

import java.util.Enumeration;
import java.util.Vector;

public class AttrContainer {
	private String nombre;
	private String nombreItem;
	private Vector<ContainerItem> items = new Vector<ContainerItem>();

	AttrContainer(String nombre, String nombreItem) {
		this.nombre = nombre;
		this.nombreItem = nombreItem;
	}

	String getNombre() {
		return nombre;
	}

	String getNombreItem() {
		return nombreItem;
	}

	public int size() {
		return items.size();
	}

	public ContainerItem getItem(int i) {
		return items.get(i);
	}

	public ContainerItem addItem() {
		ContainerItem item = new ContainerItem();
		items.add(item);
		return item;
	}

	public Enumeration getItems() {
		return items.elements();
	}
}
