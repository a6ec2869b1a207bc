/*
 * Adds the game node an element stands for and a highlight flag to the drawable element.
 */
package cn.garlavik.lib.go.tree;

import cn.garlavik.lib.go.sgf.SgfNode;

/**
 * 棋谱节点图元
 *
 */
public interface INodeElement extends IElement {

    void setNode(SgfNode node);

    SgfNode getNode();

    void setHighlight(boolean highlight);
}
