/*
 * Wraps the recorders of one topology message and prints them all.
 */
package com.pelriza.searchlight.model.react

class TopologyMessage(var recorders: Array<Recorder>){
    override fun toString(): String {
        return "TopologyMessage is: ${recorders.contentDeepToString()}"
    }
}
