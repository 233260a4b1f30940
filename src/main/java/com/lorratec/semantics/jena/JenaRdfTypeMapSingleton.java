package com.lorratec.semantics.jena;

import com.lorratec.semantics.RdfTypeMap;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.datatypes.TypeMapper;
import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.datatypes.xsd.XSDDateTime;
import org.apache.jena.datatypes.xsd.impl.XSDDateType;
import org.apache.jena.datatypes.xsd.impl.XSDTimeType;
import org.apache.jena.graph.Node;
import org.apache.jena.rdf.model.impl.LiteralImpl;
import org.apache.jena.sparql.expr.NodeValue;
import org.apache.jena.sparql.sse.SSE;

/**
 * Converts Java date and time values to and from quoted XSD typed literal strings, normalising
 * stored date/time values to UTC.
 */
public final class JenaRdfTypeMapSingleton implements RdfTypeMap {
    private static final RdfTypeMap INSTANCE = new JenaRdfTypeMapSingleton();

    private JenaRdfTypeMapSingleton() {
    }

    public static RdfTypeMap getInstance() {
        return INSTANCE;
    }

    /**
     * Helper method to generate typed literal.
     *
     * @param lexicalForm Lexical XSD Datatype string Form
     * @param dataType    XSDDatatype
     * @return typed literal NodeValue string form
     */
    private String getTypedLiteral(String lexicalForm, RDFDatatype dataType) {
        NodeValue node = NodeValue.makeNode(lexicalForm, dataType);
        return node.asQuotedString();
    }

    /**
     * Helper method to generate a UTC date/time typed literal string.
     *
     * @param value       calendar value
     * @param xsdDatatype XSD date/time datatype to narrow to
     * @return typed literal string
     */
    private String getXSDDateTimeUTCLiteral(Calendar value, XSDDatatype xsdDatatype) {
        // Narrowing makes the value print only the fields of the target type, so an xsd:date keeps
        // no time part.
        XSDDateTime xsdDateTimeValue = new XSDDateTime(value);
        xsdDateTimeValue.narrowType(xsdDatatype);

        String xsdValueLexicalForm;
        // The time lexical form carries no zone, so Z is appended to mark the value as UTC like
        // the dateTime form.
        if (xsdDatatype instanceof XSDTimeType) {
            xsdValueLexicalForm = xsdDateTimeValue.timeLexicalForm() + "Z";
        } else {
            xsdValueLexicalForm = xsdDateTimeValue.toString();
        }

        return getTypedLiteral(xsdValueLexicalForm, xsdDatatype);
    }

    /**
     * Helper method to generate a typed literal string.
     *
     * @param value value to convert
     * @return typed literal string
     */
    @Override
    public String getXSDTypedLiteral(Object value) {
        String xsdTypedLiteral;

        // Each Java time type is turned into a calendar first, because the XSD conversion only
        // accepts Calendar.
        if (value instanceof Calendar) {
            xsdTypedLiteral = getXSDDateTimeUTCLiteral((Calendar) value, XSDDatatype.XSDdateTime);
        } else if (value instanceof ZonedDateTime) {
            ZonedDateTime zonedDateTime = (ZonedDateTime) value;
            xsdTypedLiteral = getXSDDateTimeUTCLiteral(GregorianCalendar.from(zonedDateTime), XSDDatatype.XSDdateTime);
        } else if (value instanceof OffsetDateTime) {
            OffsetDateTime offsetDateTime = (OffsetDateTime) value;
            xsdTypedLiteral = getXSDDateTimeUTCLiteral(GregorianCalendar.from(offsetDateTime
                    .toZonedDateTime()), XSDDatatype.XSDdateTime);
        } else if (value instanceof Instant) {
            Instant instant = (Instant) value;
            xsdTypedLiteral = getXSDDateTimeUTCLiteral(
                    GregorianCalendar.from(instant.atZone(ZoneOffset.UTC)), XSDDatatype.XSDdateTime);
        } else if (value instanceof LocalDateTime) {
            LocalDateTime localDateTime = (LocalDateTime) value;
            // A LocalDateTime has no zone, so it is read in the JVM default zone before being
            // shifted to UTC; the same input gives different literals on hosts in different zones.
            xsdTypedLiteral = getXSDDateTimeUTCLiteral(
                    GregorianCalendar.from(localDateTime.atZone(ZoneId.systemDefault())), XSDDatatype.XSDdateTime);
        } else if (value instanceof LocalDate) {
            LocalDate localDate = (LocalDate) value;
            // The date is taken at UTC midnight, so the stored date is the same calendar date in
            // every zone.
            xsdTypedLiteral = getXSDDateTimeUTCLiteral(
                    GregorianCalendar.from(localDate.atStartOfDay(ZoneOffset.UTC)), XSDDatatype.XSDdate);
        } else if (value instanceof LocalTime) {
            LocalTime localTime = (LocalTime) value;
            // A fixed date is supplied only to build a zoned value; its daylight saving rules
            // still decide the UTC offset applied to the time.
            xsdTypedLiteral = getXSDDateTimeUTCLiteral(
                    GregorianCalendar.from(
                            ZonedDateTime.of(1999, 1, 1, localTime.getHour(), localTime.getMinute(),
                                    localTime.getSecond(), localTime.getNano(), ZoneId.systemDefault())),
                    XSDDatatype.XSDtime);
        } else {
            // Any other type is left to Jena's type mapper; a null value throws here.
            xsdTypedLiteral = getTypedLiteral(value.toString(), TypeMapper.getInstance().getTypeByValue(value));
        }

        return xsdTypedLiteral;
    }

    @Override
    public String getXSDDateTimeUTCLiteral(int localYear, int localMonth, int localDayOfMonth, int localHour,
                                           int localMinute, int localSecond, int localNanoOfSecond) {
        // The arguments are local wall-clock fields in the default zone, not UTC fields, despite
        // the method name.
        return getXSDTypedLiteral(LocalDateTime.of(localYear, localMonth, localDayOfMonth, localHour, localMinute,
                localSecond, localNanoOfSecond));
    }

    @Override
    public String getXSDDateUTCLiteral(int localYear, int localMonth, int localDayOfMonth) {
        return getXSDTypedLiteral(LocalDate.of(localYear, localMonth, localDayOfMonth));
    }

    @Override
    public String getXSDTimeUTCLiteral(int localHour, int localMinute, int localSecond, int localNanoOfSecond) {
        return getXSDTypedLiteral(LocalTime.of(localHour, localMinute, localSecond, localNanoOfSecond));
    }

    @Override
    public Object getValueFromXSDTypedLiteral(String xsdTypedLiteral) {
        // get jena Node from XSD Typed Literal String
        Node node = SSE.parseNode(xsdTypedLiteral);

        // build LiteralImpl having same Node
        LiteralImpl literal = new LiteralImpl(node, null);

        // get Value from literal
        Object literalValue = literal.getValue();
        // Only date/time values are converted back; other literal values are returned as Jena
        // produced them.
        if (literalValue instanceof XSDDateTime) {
            XSDDateTime xsdDateTime = (XSDDateTime) literalValue;
            XSDDatatype xsdDatatype = xsdDateTime.getNarrowedDatatype();
            Calendar calendar = xsdDateTime.asCalendar();
            if (xsdDatatype instanceof XSDDateType) {
                // Dates keep the calendar date the literal names, with or without a zone; times
                // are turned back into local values in the default zone, mirroring the shift made
                // when writing them.
                literalValue = LocalDate.of(xsdDateTime.getYears(), xsdDateTime.getMonths(), xsdDateTime.getDays());
            } else if (xsdDatatype instanceof XSDTimeType) {
                literalValue = calendar.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
            } else {
                // A full dateTime comes back as a ZonedDateTime in UTC rather than in the default
                // zone.
                literalValue = calendar.toInstant().atZone(ZoneOffset.UTC);
            }
        }

        return literalValue;
    }
}
