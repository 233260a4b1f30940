package com.lorratec.model.atb2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.lorratec.core.measure.model.ConceptDescriptor;

/**
 * Corresponds to the AIM template (ATB 2): an annotation form with its coded type, identity,
 * authors and its question components in order, with the layout of the components.
 */
public class Template {

	/**
	 * Format of the creation dates of templates, e.g. "2015-07-27".
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private final ConceptDescriptor codeType;
	private final String uid;
	private final String version;
	private final String name;
	private final String description;
	private final String groupName;
	private final Date creationDate;
	private final String authors;
	private final TemplateLayout layout;
	private final List<Tag> tags;
	private final String modality;
	/**
	 * Starts empty and is filled only through addComponent, so the order of the calls is the order
	 * of the questions.
	 */
	private final List<Component> components = new ArrayList<>();

	/**
	 * @param groupName the group of templates this one belongs to, or null
	 * @param tags the tags of the template, or null
	 * @param modality the modality the template is meant for, or null
	 */
	public Template(ConceptDescriptor codeType, String uid, String version, String name, String description, String groupName, Date creationDate,
			String authors, TemplateLayout layout, List<Tag> tags, String modality) {
		this.codeType = codeType;
		this.uid = uid;
		this.version = version;
		this.name = name;
		this.description = description;
		this.groupName = groupName;
		this.creationDate = creationDate;
		this.authors = authors;
		this.layout = layout;
		// The list is kept as given, not copied, and may be null, so callers of getTags must allow
		// for both.
		this.tags = tags;
		this.modality = modality;
	}

	public ConceptDescriptor getCodeType() {
		return codeType;
	}

	public String getUid() {
		return uid;
	}

	public String getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getGroupName() {
		return groupName;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getAuthors() {
		return authors;
	}

	public TemplateLayout getLayout() {
		return layout;
	}

	/**
	 * Returns the very list passed to the constructor, or null when none was.
	 */
	public List<Tag> getTags() {
		return tags;
	}

	public String getModality() {
		return modality;
	}

	/**
	 * Appends the component after the former ones.
	 */
	public void addComponent(Component component) {
		components.add(component);
	}

	/**
	 * @return the components in order; the list is live
	 */
	public List<Component> getComponents() {
		return components;
	}
}
