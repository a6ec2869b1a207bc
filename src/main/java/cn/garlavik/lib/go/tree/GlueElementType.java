/*
 * Plain enum with no fields or methods; ordinal order is VERTICAL, DIAGONAL, MULTIPLE.
 */
package cn.garlavik.lib.go.tree;

/**
 * 填充图元类型
 * <p>
 * VERTICAL is the trunk stroke, DIAGONAL the corner toward the next column, and MULTIPLE both.
 */
public enum GlueElementType {
    VERTICAL,
    DIAGONAL,
    MULTIPLE
}
