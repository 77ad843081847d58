; Facts of the graph test (graphsearch.SCAN_Test): six architectures built from four constellations
; and the moves between them. Paths from a1 to a6, cheapest first:
; a1 a2 a3 a5 a6 (6.0), a1 a2 a4 a5 a6 (6.5), a1 a3 a5 a6 (7.0), a1 a2 a4 a6 (7.5)
(deffacts TEST-TSX::graph
    (TEST-TSX::ARCHITECTURE (id a1) (benefit 0.40) (constellations GEO-1-3))
    (TEST-TSX::ARCHITECTURE (id a2) (benefit 0.70) (constellations GEO-1-3 MEO-1-4))
    (TEST-TSX::ARCHITECTURE (id a3) (benefit 0.45) (constellations MEO-1-4))
    (TEST-TSX::ARCHITECTURE (id a4) (benefit 0.85) (constellations GEO-1-3 MEO-1-4 LEO-4-8))
    (TEST-TSX::ARCHITECTURE (id a5) (benefit 0.65) (constellations MEO-1-4 LEO-4-8))
    (TEST-TSX::ARCHITECTURE (id a6) (benefit 0.90) (constellations MEO-1-4 LEO-4-8 HEO-2-2))

    (TEST-TSX::EDGE (id a1->a2) (arch-from a1) (arch-to a2) (weight 2.0) (added-const MEO-1-4) (deleted-const))
    (TEST-TSX::EDGE (id a1->a3) (arch-from a1) (arch-to a3) (weight 3.5) (added-const MEO-1-4) (deleted-const GEO-1-3))
    (TEST-TSX::EDGE (id a2->a3) (arch-from a2) (arch-to a3) (weight 0.5) (added-const "") (deleted-const GEO-1-3))
    (TEST-TSX::EDGE (id a2->a4) (arch-from a2) (arch-to a4) (weight 3.0) (added-const LEO-4-8) (deleted-const))
    (TEST-TSX::EDGE (id a3->a5) (arch-from a3) (arch-to a5) (weight 2.5) (added-const LEO-4-8) (deleted-const))
    (TEST-TSX::EDGE (id a4->a5) (arch-from a4) (arch-to a5) (weight 0.5) (added-const "") (deleted-const GEO-1-3))
    (TEST-TSX::EDGE (id a4->a6) (arch-from a4) (arch-to a6) (weight 2.5) (added-const HEO-2-2) (deleted-const GEO-1-3))
    (TEST-TSX::EDGE (id a5->a6) (arch-from a5) (arch-to a6) (weight 1.0) (added-const HEO-2-2) (deleted-const)))
