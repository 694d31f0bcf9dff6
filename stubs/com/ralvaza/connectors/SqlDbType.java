// Stand-in for the maker's connector SDK: the column types that the container names.
package com.ralvaza.connectors;

public enum SqlDbType {
    BigInt, Bit, Char, Date, DateTime, DateTime2, DateTimeOffset, Decimal, Empty, Float, Int, Money,
    NChar, NText, NVarChar, Real, SmallDateTime, SmallInt, SmallMoney, Text, Time, Timestamp, TinyInt,
    UniqueIdentifier, VarChar, Variant, Xml;

    /** A column of unknown type counts as Empty. */
    public static SqlDbType normalize(SqlDbType type) {
        return type == null ? Empty : type;
    }
}
