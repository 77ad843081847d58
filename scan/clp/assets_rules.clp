; ASSETS: the traffic a ground station can take (nil: no limit)
(defrule ASSETS::ground-station-traffic
   (MANIFEST::GROUND-STATION (copy-from ?g))
   (DATABASE::GROUND-STATION (id ?g) (max-traffic ?mt))
   =>
   (assert (SCHEDULER::GS-TRAFFIC (id ?g) (max-traffic ?mt))))
