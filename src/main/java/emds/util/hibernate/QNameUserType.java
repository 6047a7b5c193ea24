/*
 * Maps a QName to a single VARCHAR column for Hibernate. Reading parses the stored text with
 * QName.valueOf, and writing stores toString, which gives "{namespace}localPart", or the bare
 * local part when the namespace is empty. Because QName is immutable, copying, caching and merging
 * all hand back the same object.
 */
package emds.util.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import javax.xml.namespace.QName;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a {@link QName} in one text column, as "{namespace}localPart".
 */
public class QNameUserType implements UserType {

    @Override
    public int[] sqlTypes() {
        return new int[]{Types.VARCHAR};
    }

    @Override
    public Class<?> returnedClass() {
        return QName.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        String text = rs.getString(names[0]);
        // SQL NULL becomes null; text such as "{admin}nightly" becomes the QName with namespace
        // admin and local part nightly.
        return (text == null) ? null : QName.valueOf(text);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            // toString leaves out the prefix, so a stored name comes back with an empty prefix.
            st.setString(index, value.toString());
        }
    }

    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
