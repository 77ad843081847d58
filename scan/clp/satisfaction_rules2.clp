; SATISFACTION: the benefit is the share of the required contact volume that the scheduled contacts deliver
(deffacts SATISFACTION::network (SATISFACTION::STAKEHOLDER (id network)))

(defrule SATISFACTION::required-volume
   ?c <- (SCHEDULER::REQ-CONTACT (contact-data-rate ?r) (duration ?d) (nContacts ?n) (accounted no))
   ?s <- (SATISFACTION::STAKEHOLDER (required ?req) (benefit nil))
   =>
   (modify ?c (accounted yes))
   (modify ?s (required (+ ?req (* ?n ?d ?r)))))

(defrule SATISFACTION::delivered-volume
   ?c <- (SCHEDULER::SCH-CONTACT (data-volume ?v) (traffic-accounted no))
   ?s <- (SATISFACTION::STAKEHOLDER (delivered ?del) (benefit nil))
   =>
   (modify ?c (traffic-accounted yes))
   (modify ?s (delivered (+ ?del ?v))))

(defrule SATISFACTION::benefit
   ?s <- (SATISFACTION::STAKEHOLDER (required ?req&:(> ?req 0)) (delivered ?del) (benefit nil))
   ?a <- (MANIFEST::ARCHITECTURE (id ~nil))
   (not (SCHEDULER::REQ-CONTACT (accounted no)))
   (not (SCHEDULER::SCH-CONTACT (traffic-accounted no)))
   =>
   (modify ?s (benefit (/ ?del ?req)))
   (modify ?a (benefit (/ ?del ?req))))
