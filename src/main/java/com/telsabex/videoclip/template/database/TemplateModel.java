package com.telsabex.videoclip.template.database;

/**
 * A template of the user's: its name and its JSON file (the views and a "preview" picture).
 */
public class TemplateModel {
	private long id;
	private String templateName;
	private String templatePath;

	public TemplateModel() {
	}

	public TemplateModel(String templateName, String templatePath) {
		this.templateName = templateName;
		this.templatePath = templatePath;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTemplateName() {
		return templateName;
	}

	public String getTemplatePath() {
		return templatePath;
	}
}
