; PAYLOAD-DESIGN: the payload mass each satellite carries
(defrule PAYLOAD-DESIGN::payload-mass
   ?p <- (MANIFEST::PAYLOAD (satellite ?s) (mass ?m&~nil) (mass-accounted no))
   ?sat <- (MANIFEST::SATELLITE (id ?s) (payload-mass ?pm))
   =>
   (modify ?p (mass-accounted yes))
   (modify ?sat (payload-mass (+ ?pm ?m))))
