package com.lorratec.core.xml.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{}DummyAction"/>
 *         &lt;element ref="{}RespublishAction"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dummyActionOrRespublishAction" })
@XmlRootElement(name = "Actions")
public class Actions{

	// Each list entry becomes a DummyAction or a RepublishActionType depending on the XML element
	// name. Note that the element name RespublishAction keeps its spelling.
	@XmlElements({ @XmlElement(name = "DummyAction", type = DummyAction.class), @XmlElement(name = "RespublishAction", type = RepublishActionType.class) })
	protected List<Object> dummyActionOrRespublishAction;

	/**
	 * Gets the value of the dummyActionOrRespublishAction property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the dummyActionOrRespublishAction property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDummyActionOrRespublishAction().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link DummyAction } {@link RepublishActionType }
	 * 
	 * 
	 */
	public List<Object> getDummyActionOrRespublishAction() {
		// The list is created lazily, so the getter never returns null. Because there is no
		// setter, callers fill the list through the returned reference.
		if (dummyActionOrRespublishAction == null) {
			dummyActionOrRespublishAction = new ArrayList<Object>();
		}
		return this.dummyActionOrRespublishAction;
	}

}
