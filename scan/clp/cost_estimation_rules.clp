; COST-ESTIMATION: the lifecycle cost adds the satellites, their launch and the ground segment
(defrule COST-ESTIMATION::satellite-cost
   (MANIFEST::SATELLITE (id ?s) (num-copies ?n) (contract-modality ?cm) (satellite-dry-mass ?dry) (satellite-wet-mass ?wet))
   (DATABASE::COST-PARAMETERS (satellite-cost-per-kg ?c) (hosted-payload-factor ?h) (launch-cost-per-kg ?l))
   =>
   (if (eq ?cm hosted-payloads) then (bind ?k ?h) else (bind ?k 1))
   (assert (COST-ESTIMATION::COST-ITEM (id (sym-cat ?s "-satellite")) (cost (* ?n ?dry ?c ?k))))
   (assert (COST-ESTIMATION::COST-ITEM (id (sym-cat ?s "-launch")) (cost (* ?n ?wet ?l)))))

(defrule COST-ESTIMATION::ground-station-cost
   (MANIFEST::GROUND-STATION (copy-from ?g) (purpose relay))
   (DATABASE::GROUND-STATION (id ?g) (cost ?c))
   =>
   (assert (COST-ESTIMATION::COST-ITEM (id ?g) (cost ?c))))

(defrule COST-ESTIMATION::user-antenna-cost
   (MANIFEST::ANTENNA (id ?a) (copy-from ?t) (purpose user-GS) (num-copies ?n))
   (DATABASE::ANTENNA (id ?t) (cost ?c))
   =>
   (assert (COST-ESTIMATION::COST-ITEM (id ?a) (cost (* ?n ?c)))))

(defrule COST-ESTIMATION::lifecycle-cost
   ?i <- (COST-ESTIMATION::COST-ITEM (cost ?c) (accounted no))
   ?a <- (MANIFEST::ARCHITECTURE (id ~nil) (lifecycle-cost ?lc))
   =>
   (modify ?i (accounted yes))
   (modify ?a (lifecycle-cost (+ ?lc ?c))))
