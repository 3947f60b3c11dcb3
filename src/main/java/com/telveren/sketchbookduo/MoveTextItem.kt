/*
 * A stateless singleton that writes a dragged position into the item's x and y.
 */
package com.telveren.sketchbookduo

internal object MoveTextItem :  (TextItem, Float, Float) -> Unit {
    override fun invoke(item: TextItem, newX: Float, newY: Float){
        item.setX(newX)
        item.setY(newY)
    }

}
