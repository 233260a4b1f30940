package com.lorratec.rsql.builder;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.properties.concrete.StringProperty;
import com.lorratec.rsql.dictionary.QueryField;

/**
 * Builds the conditions of RSQL queries on the query fields.
 */
public class RsqlQueryBuilder extends QBuilder<RsqlQueryBuilder> {

	/**
	 * @return the field, to give its condition
	 */
	public StringProperty<RsqlQueryBuilder> field(QueryField field) {
		// The RSQL id, not the constant name: STUDY_IUID is written as "study.instanceUid".
		return string(field.getRsqlId());
	}
}
