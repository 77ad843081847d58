; GENERIC-ENUMERATOR 1-3: the full factorial tradespace, grown from the reference architecture (id nil)
(deffacts ENUMERATION::counter (ENUMERATION::COUNTER (value 1)))

; every payload assignment of each orbital slot, one slot at a time
(defrule GENERIC-ENUMERATOR::enumerate-payload-assignment
   ?a <- (MANIFEST::ARCHITECTURE (id nil) (orbital-slots $?slots) (payloads $?pays) (payload-assignment $?pa))
   (test (< (length$ ?pa) (length$ ?slots)))
   =>
   (bind ?v 0)
   (while (< ?v (integer (** 2 (length$ ?pays))))
      (duplicate ?a (payload-assignment (create$ ?pa ?v)))
      (bind ?v (+ ?v 1))))

; the decisions that follow from a complete payload assignment: the payloads of a slot on one satellite,
; no inter-satellite links, bent-pipe network, procurement
(defrule GENERIC-ENUMERATOR2::derive-decisions
   ?a <- (MANIFEST::ARCHITECTURE (id nil) (orbital-slots $?slots) (payload-assignment $?pa) (payload-allocation $?pl))
   (test (and (= (length$ ?pa) (length$ ?slots)) (= (length$ ?pl) 0)))
   =>
   (bind ?pl (create$)) (bind ?isl (create$)) (bind ?nt (create$)) (bind ?cm (create$))
   (foreach ?x ?pa
      (bind ?isl (create$ ?isl 0))
      (if (= ?x 0) then
         (bind ?pl (create$ ?pl 0)) (bind ?nt (create$ ?nt "0")) (bind ?cm (create$ ?cm N/A))
       else
         (bind ?pl (create$ ?pl (div (- (integer (** 10 (bit-count ?x))) 1) 9)))
         (bind ?nt (create$ ?nt bent-pipe)) (bind ?cm (create$ ?cm procurement))))
   (modify ?a (payload-allocation ?pl) (isl-payloads ?isl) (network-type ?nt) (contract-modalities ?cm)
      (fractionation-strategy all-mothers)))

(defrule GENERIC-ENUMERATOR3::name-architecture
   ?a <- (MANIFEST::ARCHITECTURE (id nil) (orbital-slots $?slots) (payload-allocation $?pl))
   (test (= (length$ ?pl) (length$ ?slots)))
   ?c <- (ENUMERATION::COUNTER (value ?n))
   =>
   (modify ?a (id (sym-cat ff ?n)))
   (modify ?c (value (+ ?n 1))))
