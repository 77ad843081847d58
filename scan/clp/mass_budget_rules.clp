; Mass budget: a first estimate from the payload mass, then the bus (a share of the wet mass) and the propellant,
; iterated by scan.Task until the wet masses converge
(defrule PRELIM-MASS-BUDGET::preliminary-mass
   ?s <- (MANIFEST::SATELLITE (payload-mass ?pm) (propellant-fraction ?pf) (satellite-dry-mass nil))
   (DATABASE::COST-PARAMETERS (prelim-mass-factor ?f))
   =>
   (bind ?dry (* ?f ?pm))
   (modify ?s (satellite-dry-mass ?dry) (satellite-wet-mass (* ?dry (+ 1 ?pf)))))

(defrule CLEAN1::new-iteration
   ?s <- (MANIFEST::SATELLITE (mass-updated yes))
   =>
   (modify ?s (mass-updated no)))

(defrule UPDATE-MASS-BUDGET::update-mass
   ?s <- (MANIFEST::SATELLITE (id ?id) (role ?r) (payload-mass ?pm) (propellant-fraction ?pf) (satellite-wet-mass ?w) (mass-updated no))
   (DATABASE::COST-PARAMETERS (bus-mass-fraction-mother ?fm) (bus-mass-fraction-daughter ?fd))
   =>
   (if (eq ?r mother) then (bind ?f ?fm) else (bind ?f ?fd))
   (bind ?dry (+ ?pm (* ?f ?w)))
   (bind ?wet (* ?dry (+ 1 ?pf)))
   (modify ?s (satellite-dry-mass ?dry) (satellite-wet-mass ?wet) (mass-updated yes))
   (logger addData ?id ?r ?pm ?dry ?wet))

; with TALK, the iteration's table of satellite masses, once all are updated
(defrule UPDATE-MASS-BUDGET::log-mass-budget
   (declare (salience -10))
   (not (MANIFEST::SATELLITE (mass-updated no)))
   =>
   (logger setHeaders satellite role payload-mass dry-mass wet-mass)
   (logger printTable))
