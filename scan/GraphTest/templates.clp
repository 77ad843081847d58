; Templates of the graph test (graphsearch.SCAN_Test): architectures are the vertices,
; edges are the moves between them (constellations added and removed, at a cost).
(defmodule TEST-TSX)

(deftemplate TEST-TSX::ARCHITECTURE
    (slot id)                  ; a1, a2...
    (slot benefit)             ; share of the demand met
    (multislot constellations))

; id = <arch-from>-><arch-to>: SCAN_StaticGraph finds an edge by that string (SCAN_Edge.toString)
(deftemplate TEST-TSX::EDGE
    (slot id)
    (slot arch-from)
    (slot arch-to)
    (slot weight)              ; cost of the move
    (multislot added-const)    ; first element: the constellation launched, "" when none
    (multislot deleted-const)) ; the constellations retired
